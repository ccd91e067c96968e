/*
 * Starts the app under Robolectric from its manifest launch intent and creates every service
 * recorded as started after that launch. It then prints the action bar title, the visible texts of
 * the main frame and the visible drawer entries to standard output. The AccountServer runs for the
 * whole launch and is stopped even if the launch throws.
 */
package it.calvania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.calvania.calvania.R;
import it.calvania.stubs.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app in Robolectric as Android would (the Application
 * and the launcher activity from the manifest; a service the activity starts gets created) and
 * prints what its first screen shows. The account server stand-in runs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AccountServer.start();
        try {
            launch();
        } finally {
            AccountServer.stop();
        }
    }

    static void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up from the package's launch intent, though the drawer
        // code below still casts the result to ShareActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();
        Intent started;
        // Each recorded start request is taken in turn, its service is built from that intent and
        // created, and the loop ends when no request remains.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(service.asSubclass(Service.class), started).create().startCommand(0, 1);
        }
        // Idling afterwards runs callbacks the services posted to the main thread, so the screen
        // is up to date before it is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getActionBar().getTitle());
        System.out.println("-- page:");
        printTexts(activity.findViewById(R.id.mainFrame));
        System.out.println("-- drawer:");
        Menu drawer = ((ShareActivity) activity).navigationView.getMenu();
        // Only visible items are printed, so the output shows the drawer in whatever logged-in or
        // logged-out state it has.
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            if (item.isVisible()) System.out.println("   " + item.getTitle());
        }
    }

    static void printTexts(View view)
    {
        // Hidden views and everything under them are skipped, and empty TextViews print nothing,
        // so the output leaves out text that is not shown.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
