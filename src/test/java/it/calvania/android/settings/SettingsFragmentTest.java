/*
 * Checks that the three auto-open switches on the settings page are stored in the default shared
 * preferences under the keys named by the string resources. The page is reopened from the drawer
 * before each click, and a final reopen checks that each switch shows the stored value.
 */
package it.calvania.android.settings;

import static it.calvania.android.DrawerTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import it.calvania.android.DrawerTest;
import it.calvania.calvania.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    static PreferenceFragment openSettings(Activity activity)
    {
        DrawerTest.openFromDrawer(activity, "Settings");
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.mainFrame);
    }

    @Test
    public void switchesAreKeptWhereTransferManagerReadsThem()
    {
        Activity activity = DrawerTest.start();
        int[] keys = {R.string.setting_autoopen_weburl, R.string.setting_autoopen_images, R.string.setting_autoopen_documents};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Clicking row i turns on switch i: after that click, keys 0 to i read true and the rest
        // read false. For example, i = 1 expects true, true, false.
        for (int i = 0; i < keys.length; i++) {
            ListView list = openSettings(activity).getView().findViewById(android.R.id.list);
            list.performItemClick(list.getChildAt(i), i, i);
            idle();
            for (int k = 0; k < keys.length; k++)
                assertEquals(k <= i, prefs.getBoolean(activity.getString(keys[k]), false));
        }
        // A freshly opened page reads the stored values back, so all three switches show as
        // checked.
        PreferenceFragment page = openSettings(activity);
        for (int key : keys)
            assertTrue(((SwitchPreference) page.findPreference(activity.getString(key))).isChecked());
    }
}
