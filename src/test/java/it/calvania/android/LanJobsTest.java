/*
 * Drives the app's LAN features end to end under Robolectric. Most tests launch the DeviceStandIn
 * program as a separate JVM, collect its output lines in said, and send it commands on its input.
 * They then work the real activities and NetworkService by tapping grids, menus and popups.
 * Robolectric only records service starts, so a test turns the switch or opens a share and then
 * creates the recorded service by hand. Every wait goes through waitFor, which runs the main
 * looper between polls, and tearDown destroys screens, service and process and clears the static
 * listener list so state does not carry into the next test.
 */
package it.calvania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import it.calvania.android.filemanager.FileManagerActivity;
import it.calvania.android.transfers.TransfersActivity;
import it.calvania.android.transfers.TransfersFragment;
import it.calvania.calvania.R;
import it.calvania.net.socket.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The LAN jobs, run from the screen against the device stand-in (it.calvania.stubs.DeviceStandIn, named "Desk"),
 * which runs in network namespace calv-dev while this JVM runs in calv-app (.ci/lan, .ci/netns/bin/java).
 */
@RunWith(RobolectricTestRunner.class)
public class LanJobsTest
{
    Application app;
    File deviceDir;
    Process device;
    /**
     * Every line the device process prints, appended by the reader thread while the test thread
     * scans it. await locks the list while streaming it because a synchronized list does not guard
     * iteration.
     */
    final List<String> said = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by startRecordedService; tests that destroy the service themselves set it back to null
     * so tearDown does not destroy it a second time.
     */
    ServiceController<NetworkService> service;
    /**
     * Every controller opened through open, kept so tearDown can destroy them even when a test
     * fails partway.
     */
    final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens that read or write external storage see the permission
        // as held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device process serves this folder: files written into it before startDevice appear
        // in its listings, and files sent to the device land here, where received reads them back.
        deviceDir = RuntimeEnvironment.getTempDirectory().create("device").toFile();
    }

    @After
    public void tearDown() throws Exception
    {
        // Each screen is destroyed on its own and its errors are swallowed, so one broken screen
        // cannot stop the remaining cleanup.
        for (ActivityController<?> screen : screens)
            try { screen.destroy(); } catch (RuntimeException e) { }
        if (service != null) service.destroy();
        // waitFor blocks until the process has exited, so it is gone before the next test starts
        // another.
        if (device != null) { device.destroy(); device.waitFor(); }
        // listeners is static and outlives each test, so without clearing it old activities would
        // still receive the next test's events.
        NetworkService.listeners.clear();
    }

    // ---- the device stand-in, waiting, the screens

    void startDevice(String... flags) throws Exception
    {
        // Runs this JVM's own java binary inside namespace calv-dev through ip netns exec, with
        // target/classes on the class path and the device name Desk and deviceDir as arguments.
        // Flags such as "pace=300" or "once" are appended after these arguments.
        List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", "calv-dev",
                System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "it.calvania.stubs.DeviceStandIn", "Desk", deviceDir.getPath()));
        Collections.addAll(command, flags);
        // Error output is merged into standard output so the single reader thread drains both and
        // the process cannot stall on a full pipe.
        device = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The reader runs until the stream ends, which happens when the process dies; its errors
        // are ignored because tearDown kills the process underneath it.
        new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) said.add(line);
            } catch (Exception e) { }
        }).start();
        // Returns only after the device has announced itself, so tests never race its startup.
        await("ready");
    }

    void tell(String line) throws Exception
    {
        // Commands are newline-terminated lines on the process's input, for example "pace=0" to
        // change the pace while a transfer is running.
        device.getOutputStream().write((line + "\n").getBytes());
        device.getOutputStream().flush();
    }

    void waitFor(String what, BooleanSupplier done) throws Exception
    {
        // Polls for at most 15 seconds at 20 ms intervals, about 750 checks, before failing with
        // the description of what was awaited.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs the callbacks other threads posted to the main thread, so views
            // are updated before the condition reads them.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    void await(String text) throws Exception
    {
        // Matches any line that starts with "[Desk] " followed by the text, so the text only needs
        // to be a prefix of what the device printed.
        waitFor("the device to say " + text, () -> { synchronized (said) { return said.stream().anyMatch(l -> l.startsWith("[Desk] " + text)); } });
    }

    <T extends Activity> T open(Class<T> screen, Intent intent)
    {
        // setup takes the activity through create, start, post-create, resume and making it
        // visible, so the returned activity is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    void startRecordedService()
    {
        // Takes the oldest recorded start request, checks that it targets NetworkService, and
        // builds the service from that very intent so it sees the same extras.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(NetworkService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShareActivity online()
    {
        ShareActivity activity = open(ShareActivity.class, new Intent());
        // Turning the switch on makes the activity request NetworkService, which
        // startRecordedService then actually creates.
        activity.stateSwitch.performClick();
        startRecordedService();
        return activity;
    }

    TextView tile(ShareActivity activity) throws Exception
    {
        GridView grid = activity.findViewById(R.id.clients_view);
        // Each test starts at most one device, so exactly one tile is expected; discovery is
        // asynchronous, which is why this waits.
        waitFor("the device's tile", () -> grid.getChildCount() == 1);
        // Returns the name view inside the tile, the view that tap and longPress expect.
        return grid.getChildAt(0).findViewById(R.id.name);
    }

    FileManagerActivity browse(ShareActivity activity) throws Exception
    {
        tap(tile(activity));
        // Tapping a device tile only records the FileManagerActivity intent, so the activity is
        // opened here from that recorded intent.
        return open(FileManagerActivity.class, shadowOf(app).getNextStartedActivity());
    }

    static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        // Collects depth-first with the parent before its children, so the list follows view-tree
        // order; a transfer row, for example, yields Desk, its path, Received and its state in
        // that order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static View find(View view, String text)
    {
        // Returns the first TextView in the same order whose whole text equals the text, or null
        // when none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the grid tile that holds the name view. */
    static void tap(View name)
    {
        // The name view sits directly inside the grid item, so its parent is the item and the
        // item's parent is the grid; performItemClick goes through the grid's item click listener.
        View item = (View) name.getParent();
        AdapterView<?> grid = (AdapterView<?>) item.getParent();
        grid.performItemClick(item, grid.getPositionForView(item), 0);
    }

    static void longPress(View name)
    {
        View item = (View) name.getParent();
        AdapterView<?> grid = (AdapterView<?>) item.getParent();
        // Calls the grid's long-click listener directly, which opens the menu that download and
        // choose then act on.
        grid.getOnItemLongClickListener().onItemLongClick(grid, item, grid.getPositionForView(item), 0);
    }

    void awaitNames(View grid, String... names) throws Exception
    {
        // Passes only when the names equal the list in the same order, so the listing's sort is
        // checked as well.
        waitFor("the listing " + Arrays.toString(names), () -> texts(grid).equals(Arrays.asList(names)));
    }

    List<Notification> notifications()
    {
        // awaitViewed and the progress checks read the posted notifications from this list.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits until the notifications of n finished transfers open (view) what ends so, and gives one of these taps. */
    Intent awaitViewed(String end, int n) throws Exception
    {
        // Waits for exactly n matches rather than at least n, so a test can download the same file
        // twice and wait for the second one to finish.
        waitFor(n + " finished transfers of " + end, () -> viewed(end).size() == n);
        return viewed(end).get(0);
    }

    List<Intent> viewed(String end)
    {
        List<Intent> taps = new ArrayList<Intent>();
        for (Notification n : notifications()) {
            // The pending intent is never fired; Robolectric keeps the intent it wraps, whose data
            // is what a tap would open.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // Taps without data are skipped, and the suffix check singles out the notifications
            // for one file or URL.
            if (tap.getData() != null && tap.getData().toString().endsWith(end)) taps.add(tap);
        }
        return taps;
    }

    void download(FileManagerActivity files, String name) throws Exception
    {
        longPress(find(files.findViewById(R.id.filesGrid), name));
        shadowOf(files).clickMenuItem(R.id.miDownload);
        // The toast text is the app's own wording and must match exactly.
        assertEquals("Download beginned", ShadowToast.getTextOfLatestToast());
    }

    void write(String path, String text) throws Exception
    {
        File file = new File(deviceDir, path);
        file.getParentFile().mkdirs();
        // Parent folders are created first so nested paths like docs/sub/deep.txt can be written.
        Files.write(file.toPath(), text.getBytes());
    }

    static List<String> received(File folder) throws Exception
    {
        List<String> texts = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // A Stream is not Iterable, so its iterator method reference is cast to Iterable to
            // use it in a for loop; the try block closes the directory walk.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                texts.add(new String(Files.readAllBytes(file)));
        }
        // Sorted so the comparison does not depend on walk order or on the order in which files
        // arrived.
        Collections.sort(texts);
        return texts;
    }

    // ---- the LAN tasks

    @Test
    public void switchStartsAndStopsTheService() throws Exception
    {
        ShareActivity activity = open(ShareActivity.class, new Intent());
        View hint = activity.findViewById(R.id.startServiceText);
        View waiting = activity.findViewById(R.id.waitingfordevicestextview);
        assertEquals(View.VISIBLE, hint.getVisibility());

        activity.stateSwitch.performClick();
        startRecordedService();
        // Once started through the switch, the service must report state 2.
        assertEquals(2, service.get().getState());
        assertTrue(activity.stateSwitch.isChecked());
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.VISIBLE, waiting.getVisibility());

        activity.stateSwitch.performClick();
        // Turning the switch off only records a stop request. The test destroys the service itself
        // and clears the field so tearDown skips it.
        assertEquals(NetworkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.stateSwitch.isChecked());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.GONE, waiting.getVisibility());
    }

    @Test
    public void discoveredDeviceShowsUntilItStops() throws Exception
    {
        startDevice();
        ShareActivity activity = online();
        TextView tile = tile(activity);
        assertEquals("Desk", tile.getText().toString());
        // Index 1 of the compound drawables is the top one, so the tile shows the workstation icon
        // above the name.
        assertEquals(R.drawable.workstation, shadowOf(tile.getCompoundDrawables()[1]).getCreatedFromResId());

        // Once the process is killed, the tile must disappear with no action from the screen.
        device.destroy();
        GridView grid = activity.findViewById(R.id.clients_view);
        waitFor("the device to leave", () -> grid.getChildCount() == 0);
    }

    @Test
    public void browseTheDevicesFolders() throws Exception
    {
        write("docs/sub/deep.txt", "d");
        write("docs/a.txt", "a");
        write("b.txt", "b");
        startDevice();
        FileManagerActivity files = browse(online());
        // The browser takes the tapped device's name as its title.
        assertEquals("Desk", files.getActionBar().getTitle());
        View grid = files.findViewById(R.id.filesGrid);
        View pathBar = files.findViewById(R.id.pathsPanel);
        // Folders are listed before files even when a file would sort first by name, for example
        // docs before b.txt.
        awaitNames(grid, "docs", "b.txt");

        tap(find(grid, "docs"));
        awaitNames(grid, "sub", "a.txt");
        tap(find(grid, "sub"));
        awaitNames(grid, "deep.txt");
        // The path bar holds one entry per level, starting with Home.
        assertEquals(Arrays.asList("Home", "docs", "sub"), texts(pathBar));
        // There are three ways back up: the back key goes up one level, a path bar entry jumps to
        // its level, and the action bar's home item returns to the top.
        files.onBackPressed();
        awaitNames(grid, "sub", "a.txt");
        tap(find(grid, "sub"));
        awaitNames(grid, "deep.txt");
        find(pathBar, "docs").performClick();
        awaitNames(grid, "sub", "a.txt");
        shadowOf(files).clickMenuItem(android.R.id.home);
        awaitNames(grid, "docs", "b.txt");

        tap(find(grid, "docs"));
        awaitNames(grid, "sub", "a.txt");
        // miHome also returns to the top. miRefresh asks the device again and picks up c.txt,
        // which was written after the listing loaded.
        shadowOf(files).clickMenuItem(R.id.miHome);
        awaitNames(grid, "docs", "b.txt");
        write("c.txt", "c");
        shadowOf(files).clickMenuItem(R.id.miRefresh);
        awaitNames(grid, "docs", "b.txt", "c.txt");
    }

    @Test
    public void downloadShowsProgressAndStaysListed() throws Exception
    {
        // A fixed seed makes the 200000 bytes reproducible, and the size with pace=300 keeps the
        // transfer running while the checks below look at it.
        byte[] data = new byte[200000];
        new Random(4).nextBytes(data);
        Files.write(new File(deviceDir, "big.bin").toPath(), data);
        startDevice("pace=300");
        FileManagerActivity files = browse(online());
        awaitNames(files.findViewById(R.id.filesGrid), "big.bin");
        download(files, "big.bin");

        // Waits for the notification whose content text is the file name to show progress above
        // zero.
        waitFor("progress", () -> notifications().stream().anyMatch(n -> "big.bin".equals(shadowOf(n).getContentText()) && shadowOf(n).getProgress() > 0));
        Notification running = notifications().stream().filter(n -> "big.bin".equals(shadowOf(n).getContentText())).findFirst().get();
        // The notification of a running transfer opens ShareActivity, which shows the transfers
        // page.
        Intent openApp = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals(ShareActivity.class.getName(), openApp.getComponent().getClassName());
        ShareActivity page = open(ShareActivity.class, openApp);
        assertTrue(page.getFragmentManager().findFragmentById(R.id.mainFrame) instanceof TransfersFragment);
        View list = page.findViewById(R.id.transfersList);
        // A running row shows the device, an empty path, the direction and the state.
        waitFor("the running transfer", () -> texts(list).equals(Arrays.asList("Desk", "", "Received", "Running")));

        // Lifting the pace lets the transfer finish.
        tell("pace=0");
        Intent view = awaitViewed("big.bin", 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Received files go into a subfolder of Protocol.dataDirectory; with a single download in
        // this test, the first entry of the first folder is that file, and its bytes are compared
        // one by one.
        File got = new File(Protocol.dataDirectory).listFiles()[0].listFiles()[0];
        assertArrayEquals(data, Files.readAllBytes(got.toPath()));
        // The finished notification opens the file through the app's FileProvider authority.
        assertEquals(FileProvider.getUriForFile(app, "it.calvania.calvania.fileprovider", got), view.getData());

        // With the service gone, the reopened page can only list the transfer from its stored
        // record, which now shows the file path and Done.
        service.destroy();
        service = null;
        View stored = open(ShareActivity.class, openApp).findViewById(R.id.transfersList);
        waitFor("the stored transfer", () -> texts(stored).equals(Arrays.asList("Desk", got.getPath(), "Received", "Done")));
    }

    @Test
    public void singleReceivedFileOpensOnlyWhenItsSettingIsOn() throws Exception
    {
        write("link.url", "[InternetShortcut]\nURL=http://example.org/page");
        write("pic.png", "png");
        write("doc.pdf", "pdf");
        startDevice();
        FileManagerActivity files = browse(online());
        awaitNames(files.findViewById(R.id.filesGrid), "doc.pdf", "link.url", "pic.png");
        // Each case holds three values: the file to download, the suffix the finished tap must
        // open (the URL inside the .url file, otherwise the file itself), and the preference key
        // that turns auto-open on for that kind of file.
        String[][] cases = {{"link.url", "http://example.org/page", "autoopen_weburl"},
                {"pic.png", "pic.png", "autoopen_images"}, {"doc.pdf", "doc.pdf", "autoopen_documents"}};
        for (String[] c : cases) {
            download(files, c[0]);
            awaitViewed(c[1], 1);
            // With the preference off, a finished download only posts a notification and starts no
            // activity.
            assertNull(c[0], shadowOf(app).getNextStartedActivity());

            // commit writes synchronously, so the new value is already stored when the next
            // download finishes.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(c[2], true).commit();
            download(files, c[0]);
            // Waits for two finished notifications with this suffix: the earlier one plus this
            // one.
            awaitViewed(c[1], 2);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertTrue(c[0], opened.getData().toString().endsWith(c[1]));
            assertTrue(c[0], (opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);   // started from the service
        }
    }

    @Test
    public void sharedFilesGoToTheTappedDevice() throws Exception
    {
        File dir = android.os.Environment.getExternalStorageDirectory();
        Files.write(new File(dir, "one.txt").toPath(), "one".getBytes());
        Files.write(new File(dir, "two.txt").toPath(), "two".getBytes());
        // A file in the app's private files directory, shared by file URI alongside two
        // FileProvider URIs.
        File secret = new File(app.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        startDevice();
        // Three entries: two FileProvider URIs for files in external storage and a file URI
        // pointing at the private file.
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(
                FileProvider.getUriForFile(app, "it.calvania.calvania.fileprovider", new File(dir, "one.txt")),
                FileProvider.getUriForFile(app, "it.calvania.calvania.fileprovider", new File(dir, "two.txt")),
                Uri.fromFile(secret)));
        ShareActivity share = open(ShareActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // A share intent opens the device picker and requests the service, which is created here
        // so the device can be discovered.
        assertEquals("Select the target Device", ShadowToast.getTextOfLatestToast());
        startRecordedService();
        tap(tile(share));
        // Tapping a device hands over the selection and finishes the activity at once, before the
        // transfer completes.
        assertTrue(share.isFinishing());
        await("received");
        // Only the two external files arrive; the private file's URI is left out.
        assertEquals(Arrays.asList("one", "two"), received(deviceDir));
    }

    @Test
    public void fileManagerUploadGoesTheSameWay() throws Exception
    {
        Files.write(new File(android.os.Environment.getExternalStorageDirectory(), "up.txt").toPath(), "up".getBytes());
        startDevice();
        ShareActivity main = open(ShareActivity.class, new Intent());
        // The drawer's File Manager entry starts the local browser, which is opened from the
        // recorded intent.
        find(main.navigationView, "File Manager").performClick();
        FileManagerActivity local = open(FileManagerActivity.class, shadowOf(app).getNextStartedActivity());
        View grid = local.findViewById(R.id.filesGrid);
        // The storage entry's listing fills asynchronously, which is why the test waits for
        // up.txt.
        tap(find(grid, "Internal Storange"));
        waitFor("up.txt", () -> find(grid, "up.txt") != null);
        longPress(find(grid, "up.txt"));
        shadowOf(local).clickMenuItem(R.id.miUpload);
        // Upload passes the file on as an ACTION_SEND intent, which the test routes into
        // ShareActivity like any other share.
        Intent upload = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, upload.getAction());

        ShareActivity share = open(ShareActivity.class, upload);
        assertEquals("Select the target Device", ShadowToast.getTextOfLatestToast());
        startRecordedService();
        tap(tile(share));
        assertTrue(share.isFinishing());
        await("received");
        assertEquals(Arrays.asList("up"), received(deviceDir));
    }

    @Test
    public void shareWithNothingUsableIsRefused() throws Exception
    {
        File secret = new File(app.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        // Both shares are refused. The first names a file in the private files directory. The
        // second combines a path that climbs out with .. and back into that directory with a file
        // that does not exist, so none of its entries is usable.
        for (Intent share : new Intent[]{new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)),
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<Uri>(Arrays.asList(Uri.fromFile(new File(secret.getParent(), "../files/secret.txt")), Uri.parse("file:///no/such.txt"))))}) {
            ShareActivity activity = open(ShareActivity.class, share.setType("*/*"));
            assertEquals("I'm sorry, I can't..", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // A refused share finishes at once and requests no service.
            assertNull(shadowOf(app).getNextStartedService());
        }
        File shared = new File(android.os.Environment.getExternalStorageDirectory(), "shared.txt");
        Files.write(shared.toPath(), "shared".getBytes());
        // The same kind of share made with a FileProvider URI to external storage is accepted: the
        // picker toast shows, the activity stays open and the service is requested.
        ShareActivity content = open(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(app, "it.calvania.calvania.fileprovider", shared)));
        assertEquals("Select the target Device", ShadowToast.getTextOfLatestToast());
        assertFalse(content.isFinishing());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clipboardPasteAndCopyReachTheDevice() throws Exception
    {
        startDevice();
        ShareActivity activity = online();
        TextView tile = tile(activity);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "hello desk"));
        longPress(tile);
        // choose checks the item's title before clicking it, so a renamed menu entry fails here.
        choose(R.id.pasteclipboard, "Paste");
        // Paste sends the phone's clipboard text, which the device prints after "text: ".
        await("text: hello desk");
        longPress(tile);
        choose(R.id.copyclipboard, "Copy");
        // Copy asks the device for its clipboard, which the device reports as a copy request.
        await("copy request");
    }

    static void choose(int id, String title)
    {
        // Robolectric tracks the popup shown last, which is the one the preceding longPress
        // opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(title, popup.getMenu().findItem(id).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void closeConnectionDropsTheDevice() throws Exception
    {
        startDevice("once");
        ShareActivity activity = online();
        longPress(tile(activity));
        // Close, chosen from the tile's popup, must make the device report closed and then remove
        // its tile from the grid.
        choose(R.id.closeconnection, "Close");
        await("closed");
        GridView grid = activity.findViewById(R.id.clients_view);
        waitFor("the device to leave", () -> grid.getChildCount() == 0);
    }

    @Test
    public void openToLanCanOnlyBeTurnedOffByPremium() throws Exception
    {
        ShareActivity free = open(ShareActivity.class, new Intent());
        Toolbar bar = free.findViewById(R.id.share_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.opentolan).isChecked());
        // performIdentifierAction fires the item's handler as a tap would; idling then runs the
        // work that handler posted.
        bar.getMenu().performIdentifierAction(R.id.opentolan, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You need to buy Secure Network Upgrade to disable it", ShadowToast.getTextOfLatestToast());
        assertTrue(bar.getMenu().findItem(R.id.opentolan).isChecked());
        // With a free account the item stays checked after the tap and session.free stays true.
        assertTrue(free.session.free);

        // Premium set on the stored account applies to activities created afterwards. These start
        // with the item unchecked and session.free false, and each tap then flips session.free.
        NetworkService.getAccount(app).setPremium(true);
        ShareActivity premium = open(ShareActivity.class, new Intent());
        Toolbar premiumBar = premium.findViewById(R.id.share_toolbar);
        assertFalse(premiumBar.getMenu().findItem(R.id.opentolan).isChecked());
        assertFalse(premium.session.free);
        premiumBar.getMenu().performIdentifierAction(R.id.opentolan, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(premium.session.free);
        premiumBar.getMenu().performIdentifierAction(R.id.opentolan, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(premium.session.free);
        assertFalse(premiumBar.getMenu().findItem(R.id.opentolan).isChecked());
    }

    @Test
    public void transfersActivityListsStoredAndLiveTransfers() throws Exception
    {
        write("small.txt", "small");
        Files.write(new File(deviceDir, "big.bin").toPath(), new byte[200000]);
        startDevice();
        FileManagerActivity files = browse(online());
        awaitNames(files.findViewById(R.id.filesGrid), "big.bin", "small.txt");
        download(files, "small.txt");
        // Any exception counts as not done yet, so the wait keeps polling until the record of
        // small.txt is stored.
        waitFor("the stored transfer", () -> { try { return NetworkService.getTransferDatabase(app).getTransfers().size() == 1; } catch (Exception e) { return false; } });
        // Slowing the device only now keeps the small download quick while the big one is still
        // running when the page below opens.
        tell("pace=300");
        download(files, "big.bin");
        await("sending");

        TransfersActivity transfers = open(TransfersActivity.class, new Intent(app, TransfersActivity.class));
        View list = transfers.findViewById(R.id.transfersList);
        // The page must list both kinds at once: the stored small.txt record marked Done and the
        // live big.bin transfer marked Running.
        waitFor("stored and live rows", () -> texts(list).containsAll(Arrays.asList("Running", "Done"))
                && texts(list).stream().anyMatch(t -> t.endsWith("small.txt")));
    }
}
