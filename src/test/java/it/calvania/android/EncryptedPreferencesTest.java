/*
 * Checks that EncryptedPreferences keeps its values in the shared preferences file "p" in a form
 * the raw SharedPreferences never shows. It also checks that instances with the name-hiding flag
 * on and off share that one file without seeing each other's entries.
 */
package it.calvania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest
{
    @Test
    public void keepsReadsAndRemovesValuesUnderPlainOrEncryptedNames()
    {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences raw = ctx.getSharedPreferences("p", Context.MODE_PRIVATE);
        // Both wrappers use the same file and secret and differ only in the last flag. The
        // assertions below show that with the flag true the key is stored under a name other than
        // "user", and with it false under "user" itself.
        EncryptedPreferences hidden = new EncryptedPreferences(ctx, "p", "secret", true);
        EncryptedPreferences plain = new EncryptedPreferences(ctx, "p", "secret", false);

        hidden.put("user", "alice");
        assertEquals("alice", hidden.get("user", "none"));
        assertEquals("alice", new EncryptedPreferences(ctx, "p", "secret", true).get("user", "none"));
        assertFalse(raw.contains("user"));
        assertFalse(raw.getAll().containsValue("alice"));
        assertEquals("none", plain.get("user", "none"));

        plain.put("user", "bob");
        assertTrue(raw.contains("user"));
        assertFalse(raw.getAll().containsValue("bob"));
        assertEquals("bob", plain.get("user", "none"));
        assertEquals("alice", hidden.get("user", "none"));

        hidden.put("user", null);
        assertEquals("none", hidden.get("user", "none"));
        assertEquals("bob", plain.get("user", "none"));
        plain.put("user", null);
        // Removing the value through both wrappers must leave the file with no entries at all,
        // hidden name included.
        assertTrue(raw.getAll().isEmpty());
    }
}
