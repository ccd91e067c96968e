/*
 * Checks the drawer's PC version and Info rows and the storage-permission prompt on ShareActivity.
 * Static helpers grant the permission and launch the activity, click the toolbar's navigation
 * button to open the drawer, and click a drawer row by its text. They idle the main looper after
 * each step, so dialogs and started activities can be checked at once.
 */
package it.calvania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toolbar;

import it.calvania.calvania.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest
{
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app after the user granted the storage permission. */
    public static ShareActivity start()
    {
        // Granted before the activity is built, so it starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Clicks the toolbar's navigation button (drawer toggle or up arrow). */
    public static void clickNavigation(Toolbar toolbar)
    {
        // Every ImageButton child of the toolbar is clicked; this is how the navigation button is
        // reached rather than by id.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        idle();
    }

    /** Opens the drawer (if shut) with the toolbar's menu button and clicks the row titled title. */
    public static void openFromDrawer(Activity activity, String title)
    {
        View drawer = activity.findViewById(R.id.menulaterale);
        // isShown is false while the drawer is shut, so the toggle is clicked only then.
        if (!drawer.isShown()) clickNavigation(activity.findViewById(R.id.share_toolbar));
        ArrayList<View> rows = new ArrayList<>();
        drawer.findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
        // The first row matching the title must be visible before it is clicked.
        assertTrue(rows.get(0).isShown());
        rows.get(0).performClick();
        idle();
    }

    @Test
    public void pcVersionOpensTheSiteAndCancelCloses()
    {
        ShareActivity activity = start();
        openFromDrawer(activity, "PC version");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so the check after cancel sees
        // only later starts.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.transferapp.example", browser.getDataString());

        openFromDrawer(activity, "PC version");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        openFromDrawer(activity, "Info");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Info:", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void storagePermissionIsAskedUntilGranted()
    {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Without the grant, start-up shows this toast and requests write access to external
        // storage.
        assertEquals("Ehi, I need permission to work :S", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Reset so the check after the granted start sees only toasts from that start.
        ShadowToast.reset();
        start();
        // Once the permission is granted, no toast appears at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
