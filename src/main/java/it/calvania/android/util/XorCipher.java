/*
 * Decodes a Base64 string and XORs its bytes with a repeating key to recover the text.
 */
package it.calvania.android.util;

import android.util.Base64;

public class XorCipher {
	
	private byte[] base64Decode(String text){
		return Base64.decode(text, Base64.DEFAULT);
	}

	private byte[] xorBytes(byte[] bytes,byte[] environment){
		byte[] res = new byte[bytes.length];

		for (int i=0;i<bytes.length;i++){
			// The key repeats: with a 3-byte key, the byte at index 3 uses key byte 0 again.
			res[i] = (byte) (bytes[i] ^ environment[i % environment.length]);
		}

		return res;
	}

	public String decrypt(String data,String environment){
		String res = "";

		byte[] bytes = base64Decode(data);
		bytes = xorBytes(bytes,environment.getBytes());

		// Bytes become text with the platform default charset, the same one used for the key
		// bytes.
		res = new String(bytes);

		return res;
	}	
}
