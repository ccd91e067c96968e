/*
 * Runs the account features end to end through ShareActivity: each test starts the account server,
 * launches the activity, and drives the drawer, form fields, buttons and dialogs the way a user
 * would. Server replies arrive off the main thread, so the tests poll with await until a toast, a
 * field error or a logged-in or logged-out state appears. await idles the main looper between
 * checks. Logged-in and logged-out are judged together from the page in the main frame, the
 * session and the drawer rows. create clears the app's cached account, so a relaunch builds it
 * again from storage.
 */
package it.calvania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import it.calvania.android.devices.DevicesFragment;
import it.calvania.android.login.LoginFragment;
import it.calvania.android.purchase.BuyNetworkFragment;
import it.calvania.calvania.R;
import it.calvania.stubs.AccountServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account jobs, run from ShareActivity's screens against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    /**
     * Nine characters, enough for the seven-character minimum on every password form.
     */
    static final String PW = "password1";
    ShareActivity activity;

    @Before
    public void start() throws Exception
    {
        // Started before the activity so the server is up from the first screen.
        AccountServer.start();
        launch();
    }

    @After
    public void stop()
    {
        AccountServer.stop();
        org.a.a.a.m.testReset();
    }

    @Test
    public void registerLogsInOnTheDevicesPage() throws Exception
    {
        register("anna", PW);
        await(() -> showedToast("Registered successfully") && loggedIn());
        assertEquals("Devices", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void registerFormChecksAndServerCodesMarkFields() throws Exception
    {
        account("anna");
        logout();

        // The form finds all three failures itself, so they are checked without waiting: 3
        // characters is under 4, 6 is under 7, and the repeat differs.
        register("abc", "abcdef", "abcdefg");
        assertEquals("Username is too short: min 4 characters", error(R.id.username));
        assertEquals("Password is too short: min 7 characters", error(R.id.password));
        assertEquals("The passwords do not match", error(R.id.repeatpassword));
        // 31 characters, one over the limit; the valid password now clears its earlier error.
        fill("abcdefghijabcdefghijabcdefghijX", PW, PW);
        click(R.id.register);
        assertEquals("Username is too long: max 30 characters", error(R.id.username));
        assertNull(error(R.id.password));

        fill("anna", PW, PW);
        click(R.id.register);
        // anna already exists from the start of this test, so only the server can refuse the name.
        await(() -> "Username already used".equals(error(R.id.username)));
        // 16 characters, 32 bytes in UTF-8
        fill("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9", PW, PW);
        click(R.id.register);
        // The name passes the form's length check, so this message has to come back from the
        // server.
        await(() -> "Error in username: min 4 - max 30 characters".equals(error(R.id.username)));
        fill("anna b", PW, PW);
        click(R.id.register);
        // A space in the name gets the same general message on both fields.
        await(() -> "Please check the data and try again".equals(error(R.id.password)));
        assertEquals("Please check the data and try again", error(R.id.username));

        // With the server gone, the request fails and the user stays logged out.
        AccountServer.stop();
        fill("bruno", PW, PW);
        click(R.id.register);
        await(() -> showedToast("Error in registration, check the connection, and try again later"));
        assertFalse(loggedIn());
    }

    @Test
    public void loginOpensDevicesAndSwitchesTheDrawer() throws Exception
    {
        account("carla");
        logout();
        // The login page is filled in with the last user.
        assertEquals("carla", text(R.id.username));
        fill(null, PW, null);
        click(R.id.sign_in);
        await(this::loggedIn);
        // The logged-in drawer of an account that is not premium still offers the upgrade.
        assertEquals("[Devices, File Manager, Transfers, Settings, Account, Logout, Secure Network Upgrade, PC version, Info]", drawerRows());
    }

    @Test
    public void wrongLoginPasswordIsEmptiedAndSaysSo() throws Exception
    {
        account("carla");
        logout();
        login("carla", "password2");
        // A refused login also empties the password field.
        await(() -> showedToast("Invalid username or password, try again.") && text(R.id.password).isEmpty());
        assertFalse(loggedIn());
    }

    @Test
    public void restartRenewsTheStoredSession() throws Exception
    {
        account("dino");
        // Kept to prove that the restart renews the session rather than replacing its network
        // password.
        String networkPassword = activity.session.password;
        // Made premium on the server only, so the app can learn it only from the session reload at
        // start.
        AccountServer.testSetPremium("dino");
        ActivityController<ShareActivity> start = create();
        // the reload can end before the options menu exists
        await(() -> activity.session.isPremium());
        start.start().postCreate(null).resume().visible();
        await(() -> !drawerRows().contains("Secure Network Upgrade"));
        assertTrue(loggedIn());
        assertEquals(networkPassword, activity.session.password);
    }

    @Test
    public void restartWithASessionTheServerForgotShowsLogin() throws Exception
    {
        account("dino");
        AccountServer.stop();
        // A restarted server no longer holds dino's session, so the session stored by the app is
        // refused on relaunch.
        AccountServer.start();
        launch();
        await(() -> !activity.session.hasSession() && loggedOut());
        assertEquals("Login", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void logoutFromTheDrawer() throws Exception
    {
        account("elia");
        logout();
        assertEquals("[Devices, File Manager, Transfers, Settings, Login, Register, PC version, Info]", drawerRows());
        // Logout also drops the stored session.
        assertFalse(activity.session.hasSession());
    }

    @Test
    public void changePasswordLogsOutAndOnlyTheNewOneLogsIn() throws Exception
    {
        account("fede");
        drawer("Account");
        changePassword(PW, "password2", "password2");
        await(() -> showedToast("Password changed successfully, please login again") && loggedOut());
        login("fede", PW);
        // The old password no longer works after the change.
        await(() -> showedToast("Invalid username or password, try again."));
        login("fede", "password2");
        await(this::loggedIn);
    }

    @Test
    public void accountPageRefusesBadAndWrongPasswords() throws Exception
    {
        account("fede");
        drawer("Account");
        // The old password has 5 characters, under 7; the new one is valid, so it shows no error;
        // the repeat differs.
        changePassword("short", "password2", "password3");
        assertEquals("Password is too short: min 7 characters", error(R.id.oldpassword));
        assertNull(error(R.id.newpassword));
        assertEquals("The passwords do not match", error(R.id.repeatpassword));
        changePassword("password9", "password2", "password2");
        // A well-formed but wrong old password is caught by the server.
        await(() -> "Wrong password".equals(error(R.id.oldpassword)));

        deleteAccount("password9");
        await(() -> showedToast("Wrong password, please try again"));
        // A failed delete leaves the user logged in.
        assertTrue(activity.session.hasSession());
    }

    @Test
    public void forceNetworkPasswordChangeLogsOut() throws Exception
    {
        account("gino");
        String networkPassword = activity.session.password;
        drawer("Account");
        click(R.id.forcechange);
        // The change waits for the confirmation dialog.
        confirm();
        await(() -> showedToast("Network Password changed successfully, please login again") && loggedOut());
        login("gino", PW);
        await(this::loggedIn);
        // Logging in again fetches a different network password.
        assertNotEquals(networkPassword, activity.session.password);
    }

    @Test
    public void deleteAccountLogsOutForGood() throws Exception
    {
        account("ivor");
        drawer("Account");
        deleteAccount(PW);
        await(() -> showedToast("Account deleted successfully") && loggedOut());
        login("ivor", PW);
        // The deleted account can no longer log in.
        await(() -> showedToast("Invalid username or password, try again."));
        assertFalse(loggedIn());
    }

    @Test
    public void upgradePurchaseSendsTheTokenWhichTheServerRefuses() throws Exception
    {
        account("lina");
        drawer("Secure Network Upgrade");
        assertTrue(page() instanceof BuyNetworkFragment);
        click(R.id.buyfullnetworkbutton);
        // Without a purchase, the click leaves the network token empty.
        assertEquals("", activity.session.getNetworkToken());

        org.a.a.a.m.testPurchase("fullnetwork", "token-1");
        click(R.id.buyfullnetworkbutton);
        // After the testPurchase call, the same click stores token-1.
        assertEquals("token-1", activity.session.getNetworkToken());
        // the refused token is followed by a session reload on pollThread
        await(() -> activity.pollThread != null && !activity.pollThread.isAlive());
        // Lets the main looper process what was queued while the thread ran.
        idle();
        assertFalse(activity.session.isPremium());
        // The refused token leaves the account non-premium and the upgrade row in the drawer.
        assertTrue(drawerRows().contains("Secure Network Upgrade"));
    }

    /** A new start of the app, up to onCreate: the account is read back from storage. */
    ActivityController<ShareActivity> create()
    {
        // NetworkService.getAccount makes a new Account only when this field is null, so clearing
        // it makes the next activity read the account from settings, as on a new start.
        if (activity != null)
            ((MyApplication) activity.getApplication()).account = null;
        // Stops after onCreate; launch or the caller runs the rest of the lifecycle.
        ActivityController<ShareActivity> start = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        activity = start.get();
        return start;
    }

    void launch()
    {
        create().start().postCreate(null).resume().visible();
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException
    {
        // Up to 2000 passes, each a 10 ms sleep plus a looper idle, give about 20 seconds before
        // failing with timed out.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            Thread.sleep(10);
            idle();
        }
    }

    Fragment page()
    {
        return activity.getFragmentManager().findFragmentById(R.id.mainFrame);
    }

    boolean loggedIn()
    {
        // All three must hold: the Devices page, a session and the Logout row.
        return page() instanceof DevicesFragment && activity.session.hasSession() && drawerRows().contains("Logout");
    }

    boolean loggedOut()
    {
        return page() instanceof LoginFragment && drawerRows().contains("Login");
    }

    String drawerRows()
    {
        ArrayList<CharSequence> rows = new ArrayList<>();
        // Only visible rows count, in menu order, printed like [Devices, Info].
        for (int i = 0; i < activity.navigationView.getMenu().size(); i++)
            if (activity.navigationView.getMenu().getItem(i).isVisible())
                rows.add(activity.navigationView.getMenu().getItem(i).getTitle());
        return rows.toString();
    }

    /** Opens the drawer with the toolbar's toggle and clicks the row showing title. */
    void drawer(String title)
    {
        ArrayList<View> found = new ArrayList<>();
        if (!activity.drawerLayout.isDrawerOpen()) {
            Toolbar toolbar = activity.findViewById(R.id.share_toolbar);
            // The drawer toggle is found by its content description.
            toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.get(0).performClick();
            found.clear();
        }
        activity.navigationView.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any row containing the title, ignoring case, so only exact
        // titles are kept.
        found.removeIf(row -> !((TextView) row).getText().toString().equals(title));
        assertEquals("drawer row " + title, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    /** A new account, registered and logged in from the Register page. */
    void account(String user) throws InterruptedException
    {
        register(user, PW);
        await(this::loggedIn);
    }

    void logout() throws InterruptedException
    {
        drawer("Logout");
        await(this::loggedOut);
    }

    void register(String user, String... passwords)
    {
        drawer("Register");
        // With one password, the repeat field gets the same one.
        fill(user, passwords[0], passwords.length > 1 ? passwords[1] : passwords[0]);
        click(R.id.register);
    }

    void login(String user, String password)
    {
        drawer("Login");
        // null leaves the repeat field untouched.
        fill(user, password, null);
        click(R.id.sign_in);
    }

    void changePassword(String old, String password, String repeat)
    {
        type(R.id.oldpassword, old);
        type(R.id.newpassword, password);
        type(R.id.repeatpassword, repeat);
        click(R.id.changepassword);
    }

    void deleteAccount(String password)
    {
        click(R.id.deleteaccount);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
        confirm();
    }

    void confirm()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the username, password and repeat fields of the page; null leaves one as is. */
    void fill(String user, String password, String repeat)
    {
        int[] ids = {R.id.username, R.id.password, R.id.repeatpassword};
        String[] texts = {user, password, repeat};
        for (int i = 0; i < 3; i++)
            if (texts[i] != null)
                type(ids[i], texts[i]);
    }

    void type(int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String error(int id)
    {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // null when the field shows no error.
        return error == null ? null : error.toString();
    }
}
