/*
 * Drives the file manager screen under Robolectric on the emulated external storage. Each test
 * builds folders and files under root, then opens the screen through the drawer of a fresh
 * ShareActivity. It reads the grid's tile names and the path bar's crumbs after each click, long
 * press, back press or menu item. The static helpers share one pattern: they look up views by id
 * on the live activity, act on them, then call idle() before anything is read. Selection tests
 * read the toolbar menu to see which share or lock action is visible.
 */
package it.calvania.android.filemanager;

import static it.calvania.android.DrawerTest.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toolbar;

import it.calvania.android.DrawerTest;
import it.calvania.android.ShareActivity;
import it.calvania.android.TransferDatabase;
import it.calvania.calvania.R;
import it.calvania.files.ShareSelection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest
{
    /**
     * Robolectric's emulated external storage; every test builds its folder tree here, and the
     * single top-level tile opens it.
     */
    File root = Environment.getExternalStorageDirectory();

    /**
     * Opens the screen as a user would: it selects the drawer entry, takes the Intent the share
     * activity then started, and builds the activity from that Intent so it gets what the caller
     * put in it.
     */
    static FileManagerActivity open(ShareActivity share)
    {
        DrawerTest.openFromDrawer(share, "File Manager");
        Intent started = shadowOf(share).getNextStartedActivity();
        FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, started).setup().get();
        idle();
        return fm;
    }

    /** The texts shown in the grid or the path bar. */
    static List<String> texts(FileManagerActivity fm, int id)
    {
        ViewGroup g = fm.findViewById(id);
        ArrayList<String> t = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++)
            t.add((id == R.id.filesGrid ? name(fm, i) : (TextView) g.getChildAt(i)).getText().toString());
        return t;
    }

    /** The name view of the grid's i-th tile. */
    static TextView name(FileManagerActivity fm, int i)
    {
        // getChildAt counts laid-out children, so i equals the item position only while the grid
        // is scrolled to its top, as it is here.
        return ((GridView) fm.findViewById(R.id.filesGrid)).getChildAt(i).findViewById(R.id.name);
    }

    static void click(FileManagerActivity fm, int i)
    {
        GridView g = fm.findViewById(R.id.filesGrid);
        // Passes i as both the position and the row id of the clicked tile.
        g.performItemClick(g.getChildAt(i), i, i);
        idle();
    }

    /**
     * A long press starts a selection; while it lasts, click toggles tiles instead of opening
     * them, as the selection test shows.
     */
    static void longPress(FileManagerActivity fm, int i)
    {
        ((GridView) fm.findViewById(R.id.filesGrid)).getChildAt(i).performLongClick();
        idle();
    }

    static int background(FileManagerActivity fm, int i)
    {
        // Gives the drawable resource the name view's background was inflated from, so a tile can
        // be told apart as shared, locked or plain by its selector.
        return shadowOf(name(fm, i).getBackground()).getCreatedFromResId();
    }

    static Menu menu(FileManagerActivity fm)
    {
        return ((Toolbar) fm.findViewById(R.id.my_toolbar)).getMenu();
    }

    /** The share or lock action shown for the selection, "" for none. */
    static String action(FileManagerActivity fm)
    {
        // Joins the titles of the visible items, so two visible at once would give a joined string
        // that matches no single title; "" means none of the four is visible.
        String shown = "";
        for (int id : new int[]{R.id.miShareDirectory, R.id.miUnShareDirectory, R.id.miLockDirectory, R.id.miUnLockDirectory})
            if (menu(fm).findItem(id).isVisible()) shown += menu(fm).findItem(id).getTitle();
        return shown;
    }

    @Test
    public void browsesFoldersAndOpensFilesOnThisDevice() throws Exception
    {
        // Docs holds Sub and note.txt; Gone is later swapped for a file.
        new File(root, "Docs/Sub").mkdirs();
        new File(root, "Gone").mkdir();
        byte[] text = "hello".getBytes();
        Files.write(new File(root, "Docs/note.txt").toPath(), text);
        FileManagerActivity fm = open(DrawerTest.start());
        // The top level lists one storage location, and the path bar holds only the Home crumb.
        assertEquals(asList("Internal Storange"), texts(fm, R.id.filesGrid));
        assertEquals(asList("Home"), texts(fm, R.id.pathsPanel));
        click(fm, 0);
        assertEquals(asList("Docs", "Gone"), texts(fm, R.id.filesGrid));
        click(fm, 0);
        assertEquals(asList("Sub", "note.txt"), texts(fm, R.id.filesGrid));
        click(fm, 0);
        assertEquals(asList(), texts(fm, R.id.filesGrid));
        // Each opened folder adds one crumb after Home.
        assertEquals(asList("Home", "Internal Storange", "Docs", "Sub"), texts(fm, R.id.pathsPanel));
        ((ViewGroup) fm.findViewById(R.id.pathsPanel)).getChildAt(2).performClick();
        // Crumb 2 is Docs (Home, Internal Storange, Docs), so clicking it lists Docs again.
        idle();
        assertEquals(asList("Sub", "note.txt"), texts(fm, R.id.filesGrid));
        // Back steps up one folder, from Docs to root.
        fm.onBackPressed();
        idle();
        assertEquals(asList("Docs", "Gone"), texts(fm, R.id.filesGrid));
        new File(root, "New").mkdir();
        // Refresh lists the folder again, so New, made after the grid was shown, now appears.
        shadowOf(fm).clickMenuItem(R.id.miRefresh);
        idle();
        assertEquals(asList("Docs", "Gone", "New"), texts(fm, R.id.filesGrid));
        // The toolbar's navigation button returns to the top level.
        DrawerTest.clickNavigation(fm.findViewById(R.id.my_toolbar));
        assertEquals(asList("Internal Storange"), texts(fm, R.id.filesGrid));
        click(fm, 0);
        shadowOf(fm).clickMenuItem(R.id.miHome);
        idle();
        assertEquals(asList("Internal Storange"), texts(fm, R.id.filesGrid));

        click(fm, 0);
        click(fm, 0);
        // Top level, root, Docs, then note.txt, which sits at index 1 after Sub.
        click(fm, 1);
        // Opening a file starts a view Intent instead of changing the grid; its content Uri
        // carries read permission and gives back exactly the bytes written.
        Intent view = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", view.getData().getScheme());
        assertArrayEquals(text, fm.getContentResolver().openInputStream(view.getData()).readAllBytes());

        // Root may list any folder, so the folder is swapped for a file once the grid shows it:
        // listFiles() then gives null, and the folder shows empty.
        fm.onBackPressed();
        idle();
        // Delete then create turns Gone into a plain file while its tile still shows it as a
        // folder.
        new File(root, "Gone").delete();
        new File(root, "Gone").createNewFile();
        click(fm, 1);
        assertEquals(asList(), texts(fm, R.id.filesGrid));
        // The crumb is still added for the folder that could not be listed.
        assertEquals(asList("Home", "Internal Storange", "Gone"), texts(fm, R.id.pathsPanel));

        shadowOf(fm).clickMenuItem(R.id.miHome);
        idle();
        // At the top level there is no folder to step up to, so back finishes the activity.
        fm.onBackPressed();
        assertTrue(fm.isFinishing());
    }

    @Test
    public void sharedAndLockedFoldersAreKept()
    {
        // Music holds Live; Photos stays plain for comparison.
        new File(root, "Music/Live").mkdirs();
        new File(root, "Photos").mkdir();
        ShareActivity share = DrawerTest.start();
        FileManagerActivity fm = open(share);
        click(fm, 0);
        longPress(fm, 0);
        // A long press on a plain folder offers only Share.
        assertEquals("Share", action(fm));
        menu(fm).performIdentifierAction(R.id.miShareDirectory, 0);
        idle();
        // Once the action is done, the selection ends and no action stays shown.
        assertEquals("", action(fm));
        assertEquals(R.drawable.shareddirectory_selector, background(fm, 0));
        // Only the shared tile changes its selector.
        assertEquals(R.drawable.grid_selector, background(fm, 1));
        click(fm, 0);
        longPress(fm, 0);
        // A subfolder of a shared folder offers Lock.
        assertEquals("Lock", action(fm));
        menu(fm).performIdentifierAction(R.id.miLockDirectory, 0);
        idle();
        assertEquals(R.drawable.lockeddirectory_selector, background(fm, 0));
        shadowOf(fm).clickMenuItem(R.id.miHome);
        // The activity is left, so the second open must find the shared and locked marks in
        // storage.
        fm.onBackPressed();

        fm = open(share);
        click(fm, 0);
        assertEquals(R.drawable.shareddirectory_selector, background(fm, 0));
        click(fm, 0);
        assertEquals(R.drawable.lockeddirectory_selector, background(fm, 0));

        // Reads the selection straight from the database: Music is kept as an inclusion with a
        // trailing slash, and Music/Live as an exclusion.
        ShareSelection stored = new ShareSelection(new TransferDatabase(fm));
        stored.loadPaths();
        assertEquals(asList(new File(root, "Music") + "/"), stored.getIncludedPaths());
        assertTrue(stored.containsExcluded(new File(root, "Music/Live").getPath()));
    }

    @Test
    public void selectionShowsTheActionItsFoldersAllow() throws Exception
    {
        new File(root, "A/Locked/In").mkdirs();
        new File(root, "A/Sub").mkdirs();
        new File(root, "B").mkdir();
        new File(root, "C").mkdir();
        new File(root, "f.txt").createNewFile();
        // Stores A and B as shared and A/Locked as locked before the screen opens, with trailing
        // slashes as the store keeps them.
        new TransferDatabase(RuntimeEnvironment.getApplication()).updatePaths(
                new ArrayList<>(asList(root + "/A/", root + "/B/")), new ArrayList<>(asList(root + "/A/Locked/")));
        FileManagerActivity fm = open(DrawerTest.start());
        click(fm, 0); // A B C f.txt
        longPress(fm, 0);
        assertTrue(name(fm, 0).isSelected());
        assertFalse(name(fm, 1).isSelected());
        click(fm, 1);
        assertEquals("Unshare", action(fm)); // two shared folders
        click(fm, 2);
        assertEquals("", action(fm)); // shared and unlisted
        click(fm, 2);
        // A second click on a selected tile deselects it and leaves the others selected.
        assertFalse(name(fm, 2).isSelected());
        assertTrue(name(fm, 1).isSelected());
        // Back clears the selection instead of leaving the folder: the next long press still finds
        // C at index 2 of root.
        fm.onBackPressed();
        longPress(fm, 2);
        assertEquals("Share", action(fm));
        click(fm, 3);
        assertEquals("", action(fm)); // a folder and a file
        fm.onBackPressed();
        click(fm, 0); // A: Locked Sub
        longPress(fm, 1);
        assertEquals("Lock", action(fm)); // a folder inside a shared one
        click(fm, 0);
        assertEquals("", action(fm)); // and a locked one
        fm.onBackPressed();
        longPress(fm, 0);
        assertEquals("Unlock", action(fm));
        shadowOf(fm).clickMenuItem(R.id.miRefresh);
        idle();
        assertEquals("", action(fm)); // a refresh ends the selection and its action
        click(fm, 0); // Locked: In
        longPress(fm, 0);
        assertEquals("", action(fm)); // a folder inside a locked one
    }
}
