package it.calvania.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
    @Test
    public void storesEncryptedAndReadsThroughItsCache()
    {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(ctx);
        assertEquals("none", settings.get("sid", "none"));
        settings.store("sid", "abc");
        assertEquals("abc", settings.get("sid", "none"));
        assertEquals("abc", new AppSettings(ctx).get("sid", "none"));
        assertFalse(ctx.getSharedPreferences("App-Setting", Context.MODE_PRIVATE).contains("sid"));

        // A value read once is served from the cache, even if the preferences change behind it.
        settings.prefs.put("sid", "other");
        assertEquals("abc", settings.get("sid", "none"));
        assertEquals("other", new AppSettings(ctx).get("sid", "none"));

        // A null default is given back for a missing key, and storing null deletes the value.
        assertEquals(null, settings.get("missing", null));
        settings.store("sid", null);
        assertEquals("none", settings.get("sid", "none"));
    }
}
