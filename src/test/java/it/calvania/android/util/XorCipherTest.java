/*
 * Checks XorCipher.decrypt on a Base64 string built here by XOR-ing each byte of the text with the
 * key byte at the same index modulo the key length.
 */
package it.calvania.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XorCipherTest
{
    @Test
    public void decryptUndoesAnXorWithTheKeyRepeated()
    {
        byte[] plain = "Ciao, mondo!".getBytes();
        byte[] key = "k3y".getBytes();
        byte[] data = new byte[plain.length];
        for (int i = 0; i < plain.length; i++)
            data[i] = (byte) (plain[i] ^ key[i % key.length]);
        assertEquals("Ciao, mondo!", new XorCipher().decrypt(Base64.getEncoder().encodeToString(data), "k3y"));
    }
}
