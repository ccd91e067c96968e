/*
 * Checks ShareActivity on its own. Launched from the launcher, it shows the Devices page with a
 * logged-out drawer and leaves NetworkService.listeners when destroyed. A shared file is read only
 * once, even when the activity is paused, stopped, restarted and resumed.
 */
package it.calvania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import it.calvania.android.devices.DevicesFragment;
import it.calvania.calvania.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest
{
    @Test
    public void launcherShowsDevicesAndALoggedOutDrawer()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, launch).setup();
        ShareActivity activity = controller.get();
        // Idling makes sure work posted during setup has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Devices", activity.getActionBar().getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.mainFrame) instanceof DevicesFragment);

        Menu drawer = activity.navigationView.getMenu();
        // With no account logged in, only login and register show; account, logout and the upgrade
        // purchase stay hidden.
        assertTrue(drawer.findItem(R.id.login).isVisible());
        assertTrue(drawer.findItem(R.id.register).isVisible());
        assertFalse(drawer.findItem(R.id.account).isVisible());
        assertFalse(drawer.findItem(R.id.logout).isVisible());
        assertFalse(drawer.findItem(R.id.buyfullnetowork).isVisible());

        controller.destroy();
        // destroy must remove the activity from the static listener list, or the list would keep
        // holding a destroyed screen.
        assertFalse(NetworkService.listeners.contains(activity));
    }

    @Test
    public void aShareIsReadOnceWhenTheUserComesBack() throws Exception
    {
        File shared = new File(Environment.getExternalStorageDirectory(), "once.txt");
        Files.write(shared.toPath(), "once".getBytes());
        Intent share = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, share).setup();
        // If the share were handled again on start or resume, selectedFiles would hold the file
        // twice; the assertion expects exactly one entry.
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList(shared), controller.get().selectedFiles);
    }
}
