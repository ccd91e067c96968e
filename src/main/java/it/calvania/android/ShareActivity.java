/*
 * ShareActivity is the main screen: a navigation drawer that swaps fragments into one frame, a
 * toolbar switch that starts or stops NetworkService, and the entry point for files shared from
 * other apps. onCreate registers the activity as a listener on the Account session and on
 * NetworkService, starts sid polling, shows the first page and hands a PurchaseListener to
 * billing. onStart then turns ACTION_SEND or ACTION_SEND_MULTIPLE streams into local Files in
 * selectedFiles and starts the service so the user can pick a target device. The helpers that
 * change views post their work with runOnUiThread, so they can be called from any thread.
 * onDestroy stops polling and removes both listeners.
 */
package it.calvania.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.Toolbar;

import it.calvania.account.Account;
import it.calvania.account.AccountListener;
import it.calvania.android.account.AccountFragment;
import it.calvania.android.devices.DevicesFragment;
import it.calvania.android.filemanager.FileManagerActivity;
import it.calvania.android.purchase.BuyNetworkFragment;
import it.calvania.android.login.LoginFragment;
import it.calvania.android.register.RegisterFragment;
import it.calvania.android.settings.SettingsFragment;
import it.calvania.android.transfers.TransfersFragment;
import it.calvania.calvania.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.a.a.a.ag;
import org.a.a.a.ao;
import org.a.a.a.g;
import org.a.a.a.s;
import org.a.a.a.x;

public class ShareActivity extends Activity implements AccountListener, NetworkStateListener
{
    /**
     * Created once in onCreate, so it is null before that.
     */
    public FullNetworkListener fullNetworkListener;
    /**
     * Its menu groups are shown or hidden by updateMenuForAccount according to the session.
     */
    NavigationView navigationView;

    /**
     * Callback handed to helper.c together with a purchase's g value; it keeps that value in sku,
     * and both of its methods are empty, so neither outcome changes anything here.
     */
    private class SkuCallback implements ao<Object>
    {
        String sku;

        public SkuCallback(String sku) {
            this.sku = sku;
        }

        @Override
        public void a(Object result)
        {
        }

        @Override
        public void a(int response, Exception ex)
        {
        }
    }

    /**
     * Callback whose a(ag) stores the purchase's g value as the session's network token, tries to
     * redeem it, then passes the same value to helper.c; its a(int, Exception) is empty.
     */
    public class FullNetworkListener extends s<ag>
    {
        @Override
        public void a(ag purchase)
        {
            // The token has to be stored first, because registerPremiumIfNeeded reads it back from
            // the session and returns early while it is empty.
            session.setNetworkToken(purchase.g);
            registerPremiumIfNeeded();
            // The helper g only arrives inside the callback passed to billing.b, so the call to
            // helper.c has to be made from there.
            billing.b(new org.a.a.a.m.a() {
                @Override
                public void a(g helper)
                {
                    helper.c(purchase.g, new SkuCallback(purchase.g));
                }
            });
        }

        @Override
        public void a(int response, Exception ex) {
        }
    }

    /**
     * Handed to billing.a at the end of onCreate; unlike FullNetworkListener it never stores a
     * network token, it only passes the purchase's g value on to helper.c.
     */
    private class PurchaseListener implements x.a
    {
        @Override
        public void a(x.c result)
        {
            // Every check below is made against the "inapp" entry of the result.
            x.b inv = result.a("inapp");
            if(!inv.b) {
            }

            boolean fullnetwork = inv.a("fullnetwork");
            if(fullnetwork) {
                System.out.println("FULLNETWORK PURCHASED");
                // Only the first entry of the list is used.
                final ag purchase = (ag) inv.a().get(0);

                billing.b(new org.a.a.a.m.a() {
                    @Override
                    public void a(g helper)
                    {
                        helper.c(purchase.g, new SkuCallback(purchase.g));
                    }
                });

                if(session.isPremium())
                {

                }
            } else
                System.out.println("FULLNETWORK NOT PURCHASED");
        }
    }

    /**
     * Created in onCreate; onActivityResult forwards every result to it and onDestroy calls d() on
     * it.
     */
    public org.a.a.a.a billing;

    /**
     * Copies the stream behind a content URI into a new file under cacheDir/temp and returns that
     * file, or null. The copy uses the stream's FileChannel, so it only happens when the resolver
     * returns a FileInputStream; any other stream is closed and null is returned, and an
     * IOException is printed and also gives null.
     */
    private File copyUriToCache(Uri uri)
    {
        try
        {
            InputStream inputstream = getContentResolver().openInputStream(uri);
            if(inputstream instanceof FileInputStream)
            {
                FileInputStream fileInputStream = (FileInputStream)inputstream;

                // mkdirs is a no-op when the folder already exists, so repeated shares reuse it.
                File outFolder = new File(getCacheDir(), "temp");
                outFolder.mkdirs();
                // The name is a random non-negative int, except that Math.abs of Integer.MIN_VALUE
                // stays negative, so in that one case the name starts with a minus sign.
                int num = Math.abs(new Random().nextInt());

                ContentResolver contentResolver = getContentResolver();

                MimeTypeMap mime = MimeTypeMap.getSingleton();

                // The extension comes from the URI's MIME type, for example "image/jpeg" gives
                // "jpg" and the name becomes "123456.jpg"; an unknown or missing type yields no
                // extension.
                String extension = mime.getExtensionFromMimeType(contentResolver.getType(uri));

                // A null or empty extension leaves the name bare; otherwise the dot is added here,
                // so the name never ends in a lone dot.
                if(extension == null || extension.equals(""))
                    extension = "";
                else extension = "." + extension;

                File out = new File(outFolder, num+extension);

                // If the random name is taken, names file0, file1 and so on are tried with the
                // same extension until one is free, e.g. 42.pdf existing leads to file0.pdf.
                int c = 0;
                while(out.exists())
                    out = new File(outFolder, "file"+(c++)+extension);

                // deleteOnExit only deletes the copy when the VM terminates normally.
                out.deleteOnExit();

                FileOutputStream out2 = new FileOutputStream(out);
                // The whole source is copied in one transferTo call from position 0 up to the
                // channel's size.
                FileChannel src = fileInputStream.getChannel();
                FileChannel dest = out2.getChannel();
                src.transferTo(0, src.size(), dest);

                fileInputStream.close();
                out2.close();

                // The caller still checks exists() on the result before adding it to
                // selectedFiles.
                return out;
            }
            else if(inputstream != null)
                inputstream.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Reached for streams that are not FileInputStream, for a null stream and after any
        // IOException.
        return null;
    }

    /**
     * Returns true when the file is the app's data directory or lies beneath it. Both paths are
     * canonical, so ".." parts and symbolic links are resolved before the prefix test, and the
     * separator appended to the base stops a sibling such as "/d/app2/x" from matching a base of
     * "/d/app".
     */
    private boolean isPrivateAppFile(File file)
    {
        try
        {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        }
        catch(IOException e)
        {
            // A path that cannot be resolved counts as private, so onStart refuses the file rather
            // than sharing it.
            return true;
        }
    }

    DrawerLayout drawerLayout;
    /**
     * Non-cancelable spinner shown by setProgressVisible while onStart reads shared streams.
     */
    public ProgressDialog progressDialog;
    FrameLayout mainFrame;
    /**
     * Null until onCreateOptionsMenu builds it; setNetworkRunning only touches it when it is set.
     */
    Switch stateSwitch;
    /**
     * Null until onCreateOptionsMenu finds it; setOpenToLanChecked checks for that.
     */
    MenuItem openToLanItem;
    /**
     * Toolbar title for each fragment class; showFragment falls back to "Not setted" for a class
     * with no entry.
     */
    Hashtable<Class, String> pageTitles = new Hashtable<Class, String>();
    ActionBarDrawerToggle drawerToggle;
    /**
     * Set to true in onDestroy; the poll loop tests it before every attempt.
     */
    boolean stopPolling = false;

    /**
     * Shared Account obtained from NetworkService.getAccount; this activity is one of its
     * listeners.
     */
    public Account session;

    /**
     * Files gathered from a share intent; while it holds anything, onStart does not read the
     * intent again.
     */
    public ArrayList<File> selectedFiles = new ArrayList<File>();

    /**
     * The order of steps matters: session must exist before the polling, the premium check and
     * showFragment, which reads session.username for the account page; navigationView must be
     * found before updateMenuForAccount reads its menu; and drawerToggle must be built before
     * onPostCreate calls syncState on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resets the share selection and the polling flag when the activity is created again.
        selectedFiles.clear();
        stopPolling = false;
        progressDialog = new ProgressDialog(ShareActivity.this);
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // The titles have to be in place before the first showFragment call further down.
        pageTitles.put(DevicesFragment.class, "Devices");
        pageTitles.put(LoginFragment.class, "Login");
        pageTitles.put(TransfersFragment.class, "Transfers");
        pageTitles.put(AccountFragment.class, "Account");
        pageTitles.put(RegisterFragment.class, "Register");
        pageTitles.put(BuyNetworkFragment.class, "Secure Network Upgrade");
        pageTitles.put(SettingsFragment.class, "Settings");

        session = NetworkService.getAccount(this);
        // From here on, session changes arrive in onStatusChanged.
        session.addListener(this);

        setContentView(R.layout.activity_frame);

        // The activity carries on either way; the toast only warns while checkStoragePermission's
        // request is pending.
        if(!checkStoragePermission())
            Toast.makeText(ShareActivity.this, "Ehi, I need permission to work :S", Toast.LENGTH_LONG).show();

        // The toolbar becomes the action bar so its home button can act as the drawer toggle.
        Toolbar tb = (Toolbar) findViewById(R.id.share_toolbar);
        setActionBar(tb);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle("CalvaNia");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        fullNetworkListener = new FullNetworkListener();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
        navigationView = (NavigationView) findViewById(R.id.menulaterale);

        // The two string resources are the descriptions the toggle reports for accessibility when
        // the drawer opens and closes.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                tb,
                R.string.app_name,
                R.string.error_wrong_password
        );

        // Lets onNetworkStateChanged keep the toolbar switch in step with the service. Removed
        // again in onDestroy.
        NetworkService.addListener(this);

        // Items that map to a fragment set nextPage, the file manager item starts its own activity
        // and returns at once, and the remaining items act in place without changing the page.
        // Returning true marks the tapped item as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                Class nextPage = null;
                int itemid = item.getItemId();
                if(itemid == R.id.devices) {
                    nextPage = DevicesFragment.class;
                }
                else if(itemid == R.id.filemanager) {
                    Intent openFileManager = new Intent(ShareActivity.this, FileManagerActivity.class);
                    startActivity(openFileManager);
                    return true;
                }

                else if(itemid == R.id.transfers) {
                    nextPage = TransfersFragment.class;
                }

                else if(itemid == R.id.settings) {
                    nextPage = SettingsFragment.class;
                }

                else if(itemid == R.id.login) {
                    nextPage = LoginFragment.class;
                }

                else if(itemid == R.id.buyfullnetowork) {
                    nextPage = BuyNetworkFragment.class;
                }

                else if(itemid == R.id.register) {
                    nextPage = RegisterFragment.class;
                }

                else if(itemid == R.id.account) {
                    nextPage = AccountFragment.class;
                }

                else if(itemid == R.id.logout) {
                    // Logging out shows no new page here, so the drawer is left as it is.
                    session.clearSession();
                }

                else if(itemid == R.id.pcversion) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                    builder.setTitle("Link to PC/Desktop Version");
                    builder.setMessage(Html.fromHtml("Go with your PC on:<br><h4><b>www.transferapp.example</b></h4>"))
                            .setCancelable(true)
                            .setPositiveButton("Open in browser", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.transferapp.example"));
                                    startActivity(browserIntent);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialogmessage = builder.create();
                    dialogmessage.show();
                }

                else if(itemid == R.id.info) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                    builder.setTitle("Application Info:");
                    builder.setMessage(Html.fromHtml("Created by Alex Sample<br><br>To suggest new features or to report errors, please contact me at my email:<br><br><b>support@contact.example</b><br>Thanks!"))
                            .setCancelable(true);
                    AlertDialog dialogmessage = builder.create();
                    dialogmessage.show();
                }

                // Only page changes close the drawer; dialogs open on top of it.
                if(nextPage != null) {
                    showFragment(nextPage);
                    drawerLayout.closeDrawers();
                }

                return true;
            }
        });

        // startStatusPolling only prints a message when there is no session yet, so calling it
        // this early is harmless.
        startStatusPolling();
        registerPremiumIfNeeded();

        Intent intent = getIntent();
        // An "openMode" extra of "openTransfers" opens the transfers page; a missing or different
        // value opens the devices page.
        String openMode = intent.getStringExtra("openMode");
        if(openMode != null && openMode.equals("openTransfers"))
            showFragment(TransfersFragment.class);
        else
            showFragment(DevicesFragment.class);
        updateMenuForAccount();

        // Built from the application's config; billing.a then receives the PurchaseListener, whose
        // callback reads the "inapp" result.
        billing = org.a.a.a.m.a(this, MyApplication.getInstance().getConfig());
        billing.b();

        billing.a(x.d.b().c(), new PurchaseListener());
    }

    /**
     * True when the activity was launched by a share intent; onStart then finishes the activity if
     * none of the shared items gives a usable file.
     */
    public boolean sendMode = false;

    /**
     * Turns the shared streams into files. content: URIs are copied into the cache, while file:
     * URIs are used in place unless they point inside the app's data directory. For example, one
     * content: URI backed by a file gives one copied file; a file: URI under the data directory
     * gives none, and in send mode that ends in a toast and finish().
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Intent intent = getIntent();
        String action = intent.getAction();
        if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
        {
            // The spinner covers the reading of the streams and is hidden again after both
            // branches below.
            sendMode = true;
            setProgressVisible(true);
        }
        // A share is read once: onStart runs again each time the user comes back.
        if(!selectedFiles.isEmpty())
            action = null;
        if(Intent.ACTION_SEND.equals(action))
        {
            System.out.println("SELECTIONMODE?");

            // A single share carries its item in EXTRA_STREAM; anything other than a Uri gives no
            // file.
            Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if(parcelable instanceof Uri)
            {
                Uri uri = (Uri)parcelable;

                File f = null;
                String uristring = uri.toString();
                // A content: URI has no file path to open, so its data has to be copied; a file:
                // URI already names a real file.
                if(uristring.startsWith("content:"))
                    f = copyUriToCache(uri);
                else if(uristring.startsWith("file:"))
                {
                    File candidate = new File(uri.getPath());
                    // File paths inside the app's own data directory are refused, so a share can
                    // only hand over files outside it.
                    if(!isPrivateAppFile(candidate))
                        f = candidate;
                }
                // exists() drops failed copies, which are null, and paths that name no file.
                if(f != null && f.exists())
                    selectedFiles.add(f);
            } else if(((Object)parcelable) instanceof String)
                System.out.println((String)(Object)parcelable);
        } else if(Intent.ACTION_SEND_MULTIPLE.equals(action))
        {
            System.out.println("SELECTIONMODE ??");
            // Each Uri in the list goes through the same rules as a single share; other entries
            // are skipped, and a null or empty list adds nothing.
            ArrayList<Parcelable> parcelableArrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(parcelableArrayList != null && parcelableArrayList.size() > 0)
            {
                for(Parcelable parcelable : parcelableArrayList)
                {
                    if(parcelable instanceof Uri)
                    {
                        Uri uri = (Uri)parcelable;
                        File f = null;

                        String uristring = uri.toString();
                        if(uristring.startsWith("content:"))
                            f = copyUriToCache(uri);
                        else if(uristring.startsWith("file:"))
                        {
                            File candidate = new File(uri.getPath());
                            if(!isPrivateAppFile(candidate))
                                f = candidate;
                        }
                        if(f != null && f.exists())
                            selectedFiles.add(f);
                    }
                }
            }
        }
        if(sendMode)
            setProgressVisible(false);
        // With at least one file the user is asked to pick a device, and the network service is
        // started if it is not already running.
        if(selectedFiles.size() > 0)
        {
            System.out.println("SELECTIONMODE FILES: "+selectedFiles.size());
            Toast.makeText(ShareActivity.this, "Select the target Device", Toast.LENGTH_LONG).show();
            toggleNetworkService(true);
        }
        else
            if(sendMode)
            {
                Toast.makeText(ShareActivity.this, "I'm sorry, I can't..", Toast.LENGTH_LONG).show();
                finish();
            }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * The one poller started by startStatusPolling; onDestroy interrupts it.
     */
    Thread pollThread;

    /**
     * Does nothing but print while the session has no sid. Otherwise it starts at most one poller,
     * which calls loginWithSid every 5 seconds while the result is negative and the session still
     * exists, and stops on a result of 0 or more, a lost session or stopPolling. For example,
     * results of -1, -1 and then 0 mean two 5-second waits before the thread ends.
     */
    public void startStatusPolling()
    {
        if(!session.hasSession())
        {
            System.out.println("Waiting for sid");
        } else
        {
            System.out.println("sid: " + session.sid);
            // A call while a poller is alive does nothing; a poller that has finished is replaced
            // by a new one.
            if(pollThread == null || !pollThread.isAlive())
            {
                pollThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        System.out.println("ARRIVOSS: ");
                        while(!stopPolling)
                        {
                            int result = session.loginWithSid();
                            // A negative result with a session still present means another try;
                            // any other case leaves the loop.
                            if(result < 0 && session.hasSession())
                                System.out.println("RESULT: " + result);
                            else
                                break;
                            try
                            {
                                Thread.sleep(5000);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                pollThread.start();
            }
        }
    }

    /**
     * Returns at once when the account is already premium or no network token is stored. Otherwise
     * a new thread redeems the token against the current sid and then starts status polling,
     * whatever the redeem call returned.
     */
    public void registerPremiumIfNeeded() {
        final String networkToken = session.getNetworkToken();

        if(session.isPremium() || networkToken.equals(""))
            return;

        // This local thread is separate from the pollThread field, so onDestroy does not interrupt
        // it.
        Thread pollThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A return of 1 is only logged; polling starts in every case.
                if(session.redeemToken(session.sid, networkToken) == 1)
                    System.out.println("INVIATA RICHIESTA E NOW PREMIUM");
                startStatusPolling();
            }
        });
        pollThread.start();
    }

    /**
     * An empty sid counts as logged out: login and register are shown, and account, logout and the
     * upgrade group are hidden. With a sid, account and logout are shown and the upgrade group
     * only for non-premium accounts. The drawer is closed after each update.
     */
    public void updateMenuForAccount()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String sid = session.sid;
                Menu menu = navigationView.getMenu();
                if(sid.equals(""))
                {
                    menu.setGroupVisible(R.id.loginRegisterGroup, true);
                    menu.setGroupVisible(R.id.accountLogoutGroup, false);
                    menu.setGroupVisible(R.id.fullnetworkgroup, false);
                }
                else
                {
                    menu.setGroupVisible(R.id.loginRegisterGroup, false);
                    menu.setGroupVisible(R.id.accountLogoutGroup, true);

                    if(session.isPremium())
                        menu.setGroupVisible(R.id.fullnetworkgroup, false);
                    else
                        menu.setGroupVisible(R.id.fullnetworkgroup, true);
                }
                drawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Builds the toolbar menu: the state switch as the action view of myswitch, and the
     * open-to-LAN item, which a non-premium user can check but cannot uncheck.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sharemenu, menu);
        MenuItem switchItem = menu.findItem(R.id.myswitch);
        switchItem.setActionView(R.layout.switch_layout);
        stateSwitch = (Switch) switchItem.getActionView().findViewById(R.id.stateSwitch);
        // The switch takes its first value from networkRunning, which onNetworkStateChanged may
        // already have set; the listener is attached afterwards so that this initial value does
        // not call toggleNetworkService.
        stateSwitch.setChecked(networkRunning);
        stateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // setNetworkRunning also flips the switch, which calls back here;
                // toggleNetworkService does nothing while NetworkService.instance already reports
                // the matching state.
                toggleNetworkService(isChecked);
            }
        });

        openToLanItem = menu.findItem(R.id.opentolan);
        openToLanItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // isChecked is the state before this click, and the handler sets the new state
                // itself through setOpenToLanChecked.
                if(item.isChecked())
                {
                    if(session.isPremium())
                        setOpenToLanChecked(false);
                    else
                        Toast.makeText(ShareActivity.this, "You need to buy Secure Network Upgrade to disable it", Toast.LENGTH_LONG).show();
                }
                else
                {
                    setOpenToLanChecked(true);
                }
                return true;
            }
        });
        // Open to LAN starts checked exactly when the account is not premium.
        setOpenToLanChecked(!session.premium);

        return true;
    }

    /**
     * Mirrors the value into session.free as well as into the menu item, and runs on the UI thread
     * so account callbacks can call it from any thread.
     */
    public void setOpenToLanChecked(boolean checked)
    {
        final boolean finalchecked = checked;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A session reload can end before onCreateOptionsMenu makes the item, which then
                // takes its state from session.premium itself.
                if(openToLanItem != null)
                    openToLanItem.setChecked(finalchecked);
                // session.free is updated even while the menu item does not exist yet.
                session.free = finalchecked;
            }
        });
    }

    /**
     * Posts show or dismiss to the UI thread, so callers on any thread can use it.
     */
    public void setProgressVisible(boolean visible)
    {
        final boolean finalvisible = visible;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(finalvisible)
                    progressDialog.show();
                else
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Returning true lets the menu be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Last state reported through onNetworkStateChanged, kept so a switch built later can start
     * from it.
     */
    public boolean networkRunning = false;

    /**
     * Starts the service only when there is no instance or its state is 0, and stops it only when
     * an instance reports a non-zero state, so repeated calls with the same value have no effect.
     */
    private void toggleNetworkService(boolean start)
    {
        if(start)
        {
            if(NetworkService.instance == null || NetworkService.instance.getState() == 0)
            {
                System.out.println("LU STARTU");
                Intent i = new Intent(this, NetworkService.class);
                startService(i);
            }
        }
        else
        {
            if(NetworkService.instance != null && NetworkService.instance.getState() != 0)
            {
                System.out.println("STOPPO LU SERVICE");
                Intent i = new Intent(this, NetworkService.class);
                stopService(i);
            }
        }
    }

    /**
     * The field is updated even before the switch exists; the switch itself is updated on the UI
     * thread.
     */
    public void setNetworkRunning(final boolean running)
    {
        if(stateSwitch != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!running) stateSwitch.setChecked(false);
                    else if(running) stateSwitch.setChecked(true);
                }
            });
        }
        networkRunning = running;
    }

    /**
     * Each account change refreshes the drawer menu and the open-to-LAN state; state 3 also
     * switches the page to login.
     */
    @Override
    public void onStatusChanged(Account account, int state)
    {
        updateMenuForAccount();
        setOpenToLanChecked(!account.premium);
        if(state == 3)
            showFragment(LoginFragment.class);
    }

    /**
     * State 0 marks the service as stopped and any positive state as running; negative states
     * change nothing.
     */
    @Override
    public void onNetworkStateChanged(NetworkService service, int state)
    {
        if(state == 0)
        {
            System.out.println("CHANGE STATE FALSE");
            setNetworkRunning(false);
        }
        else if(state >= 1)
        {
            System.out.println("CHANGE STATE TRUE");
            setNetworkRunning(true);
        }
    }

    /**
     * Replaces whatever is in mainFrame with a new instance of fragmentClass, created through its
     * no-argument constructor, and sets the matching title. The account page is titled "Account: "
     * followed by the username, read on the calling thread before the work is posted. If creation
     * fails, the error is printed and the current page stays.
     */
    public void showFragment(final Class fragmentClass)
    {
        // For example, BuyNetworkFragment gives "Secure Network Upgrade", and a class missing from
        // pageTitles gives "Not setted".
        String title = pageTitles.get(fragmentClass);
        if(title == null) title = "Not setted";
        final String finalTitle = fragmentClass == AccountFragment.class ? "Account: " + session.username : title;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Fragment fragment = (Fragment) fragmentClass.newInstance();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.mainFrame, fragment);
                    // If the activity state has already been saved, commit throws
                    // IllegalStateException, which the catch below prints.
                    transaction.commit();

                    setActionBarTitle(finalTitle);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts the title change to the UI thread so it can be called from any thread.
     */
    public void setActionBarTitle(final String title)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getActionBar().setTitle(title);
            }
        });
    }

    /**
     * From Android M on, storage access is a runtime permission: if it is missing, the request is
     * made with code 1 and false is returned. Below M it is granted at install time, so the result
     * is always true.
     */
    public boolean checkStoragePermission()
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                Log.v("Calvania: ", "Permission is granted");
            else
            {
                Log.v("Calvania: ", "Permission is revoked");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else
            Log.v("Calvania: ", "Permission is granted");
        return true;
    }

    /**
     * The drawer toggle has to be told about configuration changes so its indicator stays correct.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Every activity result goes to billing before the default handling runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        billing.a(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * stopPolling is set before the interrupt so that the woken poller sees it and ends; both
     * listeners are removed so that the account and the service no longer call into this destroyed
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        billing.d();
        stopPolling = true;
        if(pollThread != null && !pollThread.isInterrupted())
            pollThread.interrupt();
        session.removeListener(this);
        NetworkService.removeListener(this);
        super.onDestroy();
    }

    /**
     * syncState runs after restoration so the indicator matches whether the drawer is open or
     * closed.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * The drawer toggle handles the home button first; if it does not, home acts as back. Every
     * item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch(item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }
}
