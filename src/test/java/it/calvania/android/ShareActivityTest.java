package it.calvania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import it.calvania.android.devices.DevicesFragment;
import it.calvania.calvania.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest
{
    @Test
    public void launcherShowsDevicesAndALoggedOutDrawer()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Devices", activity.getActionBar().getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.mainFrame) instanceof DevicesFragment);

        Menu drawer = activity.navigationView.getMenu();
        assertTrue(drawer.findItem(R.id.login).isVisible());
        assertTrue(drawer.findItem(R.id.register).isVisible());
        assertFalse(drawer.findItem(R.id.account).isVisible());
        assertFalse(drawer.findItem(R.id.logout).isVisible());
        assertFalse(drawer.findItem(R.id.buyfullnetowork).isVisible());
    }
}
