/*
 * Implements a file browser over either this device's storage or the folders of a remote client,
 * chosen by the "clientmac" intent extra. Navigation always goes through openEntry and loadRoots.
 * Locally they list the disk at once and call showFolder. Remotely they send a StringPacket, mark
 * the screen busy, and wait for afterRead, which builds FileNode children under remoteFolder and
 * then calls showFolder. A long click enters selection mode, and setItemSelected then picks which
 * share or lock action the selected local directories allow. The menu items are cached in
 * onPrepareOptionsMenu and toggled by the selection and busy state.
 */
package it.calvania.android.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import it.calvania.files.FileNode;
import it.calvania.files.FileUtils;
import it.calvania.files.ShareSelection;
import it.calvania.protocol.DeviceInfo;
import it.calvania.protocol.FileEntry;
import it.calvania.protocol.Pair;
import it.calvania.protocol.StateListener;
import it.calvania.protocol2.Connection;
import it.calvania.protocol2.PacketManager;
import it.calvania.protocol2.ReadListener;
import it.calvania.protocol.packet.FileListPacket;
import it.calvania.protocol.packet.Packet;
import it.calvania.protocol.packet.PacketRegistry;
import it.calvania.protocol.packet.StringListPacket;
import it.calvania.protocol.packet.StringPacket;
import it.calvania.android.NetworkService;
import it.calvania.android.ShareActivity;
import it.calvania.android.util.DeviceUtils;
import it.calvania.calvania.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileManagerActivity extends Activity implements StateListener, ReadListener {

    /**
     * Cached by onPrepareOptionsMenu, so these are null until the options menu has been prepared.
     */
    MenuItem uploadItem, downloadItem;
    MenuItem refreshItem, homeItem, upItem;
    MenuItem shareItem, unshareItem, lockItem, unlockItem;

    DeviceInfo client = null;
    GridView filesGrid;
    LinearLayout pathsPanel;

    FileAdapter fileAdapter;

    /**
     * True while a remote listing is pending; onBackPressed does nothing while it is set.
     */
    boolean busy = false;

    ShareSelection sharedFolders;

    /**
     * The remote folder whose listing was last requested; afterRead fills in its children when the
     * reply arrives.
     */
    FileNode remoteFolder = null;
    /**
     * The synthetic root whose children are the storage locations or remote roots; opening it
     * reloads the roots instead of listing a path.
     */
    FileNode homeFolder;

    private boolean selectionMode = false;

    /**
     * Holds the crumb buttons plus the home button, so setBusy can enable and disable all of them
     * together.
     */
    ArrayList<FileItemView> pathButtons = new ArrayList<FileItemView>();

    /**
     * Builds the crumb bar by walking from the folder up through its parents, one step per path
     * segment, and stops at the first node flagged selected. Root nodes carry that flag and are
     * labelled by name, not by segment. Example: local folder "/storage/emulated/0/Docs", whose
     * parent is a root named "Internal", splits into 5 parts. i=4 gives "Docs", i=3 reaches the
     * root and breaks, and the panel shows Home, Internal, Docs.
     */
    private void buildPathBar(FileNode folder) {
        pathButtons.clear();
        pathsPanel.removeAllViews();
        LinearLayout.LayoutParams buttonsLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        buttonsLayout.setMargins(0, 0, 15, 0);

        FileItemView hButton = new FileItemView(this, getHomeFolder());
        hButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        hButton.setText("Home");

        hButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });

        pathsPanel.addView(hButton, buttonsLayout);

        // The home folder has an empty path, so it gets only the Home button.
        if (!folder.path.equals("")) {
            String ps = "/";
            if (client != null && client.getMode() == DeviceInfo.MODE_SEND) {
                // As a regex this matches one backslash, so remote paths from a client in
                // MODE_SEND are split on "\" rather than "/".
                ps = "\\\\";
            }

            String[] path = folder.path.split(ps);

            for (int i = path.length - 1; i >= 0; i--) {

                FileItemView newButton = new FileItemView(this, folder);
                // A selected node is a root, so its display name replaces the raw path segment.
                if (folder.selected) {
                    newButton.setText(folder.name);
                } else {
                    newButton.setText(path[i]);
                }

                newButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openEntry(newButton.item);
                    }
                });

                newButton.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                pathButtons.add(newButton);

                if (folder.selected) {
                    break;
                }

                folder = folder.parent;
            }

        }

        // Buttons were collected from the deepest folder upward, so they are added in reverse to
        // read from root to leaf.
        for (int i = pathButtons.size() - 1; i >= 0; i--) {
            FileItemView b = pathButtons.get(i);

            pathsPanel.addView(b, buttonsLayout);
        }

        // Added after the panel is filled, so the home button is disabled and enabled with the
        // crumbs but not added to the panel twice.
        pathButtons.add(hButton);
    }

    /**
     * Clears the selection and hides all four share and lock actions. The notify flag decides
     * whether the grid is redrawn on the UI thread.
     */
    private void exitSelectionMode(boolean notify) {
        fileAdapter.clearSelection();
        setSelectionMode(false);
        unlockItem.setVisible(false);
        lockItem.setVisible(false);
        shareItem.setVisible(false);
        unshareItem.setVisible(false);

        if (notify) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Stops receiving packets from the client's manager before closing the screen.
     */
    private void leaveClient() {
        if (client != null) {
            client.getConnection().getManager().removeReadListener(this);
        }

        finish();
    }

    /**
     * Marks one grid item as selected or not, then recomputes which share or lock action to offer
     * for the whole current selection.
     */
    public void setItemSelected(int i, boolean selected) {
        fileAdapter.setSelected(i, selected);

        // Share and lock actions apply only to local browsing, since sharedFolders is set only
        // then.
        if (client == null) {
            unlockItem.setVisible(false);
            lockItem.setVisible(false);
            shareItem.setVisible(false);
            unshareItem.setVisible(false);

            //
            // VISIBILE DEI MENU
            //
            ArrayList<FileNode> selectedItems = fileAdapter.getSelectedItems();
            // A value of -20 means no item has been seen yet, and -2 means the selection is mixed
            // or unsuitable, which shows no action. An empty selection leaves -20 and so also
            // shows nothing.
            int commonMode = -20;

            // Every selected item must be a directory with the same mode above zero. Example: two
            // folders both in mode 3 keep commonMode 3 and show Lock. A folder in mode 3 with one
            // in mode 4, or any plain file (mode -1), drops to -2.
            for (FileNode f : selectedItems) {
                String path = f.path;
                int fileMode = -1; // -1 if is not a directory

                if (f.directory) {
                    if (sharedFolders.containsExcluded(path)) {
                        fileMode = 1; // Show the only unlock
                    } else if (sharedFolders.containsIncluded(path)) {
                        fileMode = 2; // Show the only unshare
                    } else if (sharedFolders.isIncluded(path)) {
                        fileMode = 3; // Show the only lock
                    } else if (sharedFolders.isUnlisted(path)) {
                        fileMode = 4; // Show the only share
                    } else {
                        fileMode = 0; // No items to show
                    }
                }

                // Set the state to none is not allright, one dir without locks allow to display not any item
                if (fileMode > 0 && (fileMode == commonMode || commonMode == -20)) {
                    commonMode = (commonMode == -20) ? fileMode : commonMode;
                } else {
                    commonMode = -2;
                    break;
                }
            }

            // Each listener captures the selectedItems list built above, applies the change to
            // every path in it, normalizes the share lists, then leaves selection mode and
            // redraws.
            if (commonMode == 1) { // Unlock
                unlockItem.setVisible(true);
                unlockItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        for (FileNode f : selectedItems) {
                            sharedFolders.removeExcluded(f.path);
                        }

                        sharedFolders.normalizePaths();

                        exitSelectionMode(true);

                        return true;
                    }
                });
            } else if (commonMode == 2) { // Unshare
                unshareItem.setVisible(true);

                unshareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        for (FileNode f : selectedItems) {
                            sharedFolders.removeIncluded(f.path);
                        }

                        sharedFolders.normalizePaths();

                        exitSelectionMode(true);

                        return true;
                    }
                });
            } else if (commonMode == 3) { // Lock
                lockItem.setVisible(true);

                lockItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        for (FileNode f : selectedItems) {
                            sharedFolders.addExcluded(f.path);
                        }

                        sharedFolders.normalizePaths();

                        exitSelectionMode(true);

                        return true;
                    }
                });
            } else if (commonMode == 4) { // Share
                shareItem.setVisible(true);

                shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        for (FileNode f : selectedItems) {
                            sharedFolders.addIncluded(f.path);
                        }

                        sharedFolders.normalizePaths();

                        exitSelectionMode(true);

                        return true;
                    }
                });
            }
        }
    }
    
    /**
     * Posts to the UI thread, because it is also reached from afterRead, which runs on the packet
     * reader's thread.
     */
    public void showFolder(final FileNode folder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fileAdapter.setFolder(folder);
                buildPathBar(folder);
            }
        });
    }

    /**
     * Leaves only when the change is state 0 for this screen's own client on its current
     * connection. Other clients and older connections are ignored.
     */
    @Override
    public void onClientStateChanged(DeviceInfo info, Connection connection, int state) {
        System.out.println("CLIENT CHANGE STATE");
        if (client == info && connection == info.getConnection() && state == 0) {
            leaveClient();
        }
    }

    @Override
    public void beforeRead(PacketManager manager, Packet packet) {

    }

    /**
     * Opening the home folder reloads the roots. Other local folders are listed from disk and
     * shown at once, while remote folders are requested and shown later by afterRead.
     */
    public void openEntry(FileNode entry) {

        if (entry == getHomeFolder()) {
            loadRoots();
        } else {
            if (client == null) {
                File directory = new File(entry.path);
                System.out.println(directory.getAbsolutePath());

                if (directory.exists()) {
                    // Children are rebuilt from scratch on every open, so refresh picks up
                    // changes. A null from listFiles, such as for an unreadable folder, leaves an
                    // empty child list.
                    File[] files = directory.listFiles();

                    entry.children = new ArrayList<FileNode>();

                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            FileNode fn = FileUtils.fromFile(f);
                            fn.parent = entry;
                            entry.children.add(fn);
                        }
                    }

                    showFolder(entry);

                } else {
                    // A path that no longer exists changes nothing on screen.
                    System.out.println("NON ESISTEE");
                }
            } else {
                // The request carries just the folder path, and remoteFolder records which node
                // the reply belongs to.
                setBusy(true);
                remoteFolder = entry;

                StringPacket p = new StringPacket(entry.path);
                client.getConnection().getManager().send(p);
            }
        }
    }

    /**
     * Handles the reply to a listing request. The cast holds because onCreate registers this
     * listener only for the FileListPacket id.
     */
    @Override
    public void afterRead(PacketManager manager, Packet packet) {
        // Each entry becomes a node whose parent is remoteFolder. For a "roots" reply that is
        // null, since loadRoots cleared it, so the parents are reassigned below.
        FileListPacket rcv = (FileListPacket) packet;
        ArrayList<FileNode> files = new ArrayList<FileNode>();

        for (FileEntry fileEntry : rcv.files) {
            files.add(new FileNode(remoteFolder, fileEntry.path, fileEntry.name, fileEntry.directory, false, null));
        }

        // A "roots" reply builds a fresh home node and flags its children as roots so the crumb
        // bar stops at them. Any other reply fills the folder recorded by openEntry.
        if (rcv.name.equals("roots")) {
            remoteFolder = new FileNode(null, "", "", true, true, files);
            for (FileNode e : files) {
                e.selected = true;
                e.parent = remoteFolder;
            }

            setBusy(false);

            setHomeFolder(remoteFolder);

            showFolder(remoteFolder);
        } else {
            remoteFolder.children = files;
            setBusy(false);

            showFolder(remoteFolder);
        }
    }

    /**
     * Shows or hides the transfer action only when the mode actually changes: upload for local
     * browsing, download for a remote client.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (this.selectionMode == false && selectionMode == true) {
            if (client == null) {
                uploadItem.setVisible(true);
            } else {
                downloadItem.setVisible(true);
            }
        } else if (this.selectionMode == true && selectionMode == false) {
            if (client == null) {
                uploadItem.setVisible(false);
            } else {
                downloadItem.setVisible(false);
            }
        }

        this.selectionMode = selectionMode;
    }

    public void setHomeFolder(FileNode folder) {
        this.homeFolder = folder;
    }

    /**
     * The flag is set before the views are disabled and cleared only after they are enabled again.
     * The menu items are skipped while they are still null, before onPrepareOptionsMenu has run.
     */
    public void setBusy(final boolean busy) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (busy) {
                    FileManagerActivity.this.busy = true;
                    if (homeItem != null && refreshItem != null) {
                        homeItem.setEnabled(false);
                        refreshItem.setEnabled(false);
                    }
                    filesGrid.setEnabled(false);

                    for (FileItemView b : pathButtons) {
                        b.setEnabled(false);
                    }

                } else {
                    if (homeItem != null && refreshItem != null) {
                        homeItem.setEnabled(true);
                        refreshItem.setEnabled(true);
                    }
                    filesGrid.setEnabled(true);

                    for (FileItemView b : pathButtons) {
                        b.setEnabled(true);
                    }
                    FileManagerActivity.this.busy = false;
                }
            }
        });
    }

    /**
     * Returns false at the home folder or at a node without a parent, so onBackPressed can fall
     * back to the default back action.
     */
    public boolean navigateUp() {
        boolean canUp = false;

        if (getCurrentFolder().parent != null && getCurrentFolder() != getHomeFolder()) {
            canUp = true;
            openEntry(getCurrentFolder().parent);
        }

        return canUp;
    }

    public void goHome() {
        loadRoots();
    }

    public void refresh() {
        openEntry(getCurrentFolder());
    }

    /**
     * Locally, the home node is built from the device's storage locations, with each pair giving a
     * display name (first) and a path (second). Remotely, a "roots" request is sent and afterRead
     * builds the home node from the reply.
     */
    public void loadRoots() {
        if (client == null) {
            System.out.println("Carico home");
            ArrayList<Pair> locations = DeviceUtils.getStorageLocations(this);
            ArrayList<FileNode> roots = new ArrayList<>();

            FileNode rootNode = new FileNode(null, "", "", true, true, roots);

            for (Pair r : locations) {
                System.out.println((String) r.second);
                FileNode tmp = FileUtils.fromFile(new File((String) r.second));
                tmp.name = (String) r.first;
                tmp.directory = true;
                // Flagging each location as selected makes it a root for buildPathBar, and its
                // parent link lets navigateUp return to the home node.
                tmp.selected = true;
                tmp.parent = rootNode;
                roots.add(tmp);
            }

            setHomeFolder(rootNode);
            showFolder(rootNode);
        } else {
            setBusy(true);

            // Cleared so the incoming reply starts a fresh home node rather than attaching under a
            // stale folder.
            remoteFolder = null;
            StringPacket p = new StringPacket("roots");
            client.getConnection().getManager().send(p);
        }
    }

    /**
     * The current folder is whatever the adapter last received through showFolder.
     */
    public FileNode getCurrentFolder() {
        return fileAdapter.getFolder();
    }

    public FileNode getHomeFolder() {
        return homeFolder;
    }

    /**
     * While a listing is pending, back is ignored. Otherwise it first leaves selection mode, then
     * goes up one folder, and only at the top does it perform the default back action.
     */
    @Override
    public void onBackPressed() {
        System.out.println("BACK PRESSED");
        if (!busy) {
            if (selectionMode) {
                exitSelectionMode(true);
            } else {
                boolean canUp = navigateUp();

                if (!canUp) {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_manager);

        Toolbar t = (Toolbar) findViewById(R.id.my_toolbar);
        setActionBar(t);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String mac = getIntent().getStringExtra("clientmac");

        // A missing or blank mac means local browsing. Only in that case is sharedFolders loaded;
        // for a remote client it stays null.
        if (mac == null || mac.trim().equals("")) {
            getActionBar().setTitle("This Device");

            sharedFolders = NetworkService.getSharedFolders(this);
        } else {
            // The remote client is looked up by MAC in the running service's server, and this
            // screen listens for its state changes to close when that client drops.
            client = NetworkService.instance.server.findClientByMac(mac);

            getActionBar().setTitle(client.getName());

            NetworkService.instance.server.addListener(this);
        }

        // sharedFolders is null for a remote client, and the adapter receives it as given.
        fileAdapter = new FileAdapter(this, sharedFolders);
        filesGrid = (GridView) findViewById(R.id.filesGrid);
        pathsPanel = (LinearLayout) findViewById(R.id.pathsPanel);

        filesGrid.setAdapter(fileAdapter);

        filesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap in selection mode toggles the item, and deselecting the last item leaves
                // selection mode.
                if (selectionMode) {
                    setItemSelected(position, !fileAdapter.isSelected(position));

                    if (fileAdapter.getSelectedCount() == 0) {
                        setSelectionMode(false);
                    }
                } else {
                    FileNode file = (FileNode) fileAdapter.getItem(position);

                    if (file != null) {
                        if (file.directory) {
                            openEntry(file);
                        } else {
                            // Readable local files are opened by another app through a
                            // FileProvider content URI under the authority
                            // "<package>.fileprovider". The MIME type is guessed from the
                            // extension, and any failure shows a toast instead.
                            if (file.readable) {
                                try {
                                    String path = file.path;
                                    File openFile = new File(path);

                                    String fileExt = FileUtils.getExtension(path);
                                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);

                                    System.out.println("PK NAME: " + getBaseContext().getPackageName());

                                    Uri uri = FileProvider.getUriForFile(FileManagerActivity.this, getBaseContext().getPackageName() + ".fileprovider", openFile);

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, mime);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(FileManagerActivity.this, "Sorry, I can't", Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        System.out.println(file.path);
                    }
                }
            }
        });

        filesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean select = true;

                // The first long click enters selection mode with just that item selected and
                // consumes the event. Later long clicks return false and leave the event
                // unconsumed.
                if (selectionMode == false) {
                    setSelectionMode(true);
                    fileAdapter.clearSelection();

                    setItemSelected(position, true);
                } else {
                    select = false;
                }

                return select;
            }
        });

        // The listener is registered before loadRoots sends the "roots" request, so that the reply
        // is received by afterRead.
        if(client != null) {
            ArrayList<Integer> l = new ArrayList<Integer>();
            l.add((int) PacketRegistry.idOf(FileListPacket.class));
            client.getConnection().getManager().addReadListener(this, l);
        }

        // This needs fileAdapter, filesGrid and pathsPanel, which are assigned above.
        loadRoots();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean returnValue = false;

        if (id == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else {

            if (id == R.id.miHome) {
                goHome();
            } else if (id == R.id.miRefresh) {
                refresh();
            } else if (id == R.id.miDownload) {
                // Blank and null paths are skipped. The packet's name is "{DEFAULT}" followed by
                // the current time in milliseconds.
                final ArrayList<FileNode> files = fileAdapter.getSelectedItems();
                final ArrayList<String> paths = new ArrayList<String>();

                for (FileNode node : files) {
                    if (node != null && !node.path.trim().equals(""))
                        paths.add(node.path);
                }

                final StringListPacket p = new StringListPacket("{DEFAULT}" + new Date().getTime());
                p.values = paths;

                client.getConnection().getManager().send(p);

                Toast.makeText(FileManagerActivity.this, "Download beginned", Toast.LENGTH_LONG).show();

            } else if (id == R.id.miUpload) {
                // Local selections are passed to ShareActivity as file URIs, with ACTION_SEND for
                // exactly one file and ACTION_SEND_MULTIPLE for any other count.
                final ArrayList<FileNode> files = fileAdapter.getSelectedItems();
                final ArrayList<Uri> uris = new ArrayList<Uri>();

                for (FileNode node : files) {
                    File f = new File(node.path);
                    uris.add(Uri.parse("file://" + f.getAbsolutePath()));
                }

                System.out.println("FILES: " + uris.size());

                Intent i = new Intent(this, ShareActivity.class);

                if (uris.size() == 1) {
                    i.setAction(android.content.Intent.ACTION_SEND);

                    i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    i.setAction(Intent.ACTION_SEND_MULTIPLE);

                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }

                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(i);
            }

            // Every action except up clears the selection, leaves selection mode and hides the
            // share and lock actions.
            exitSelectionMode(false);

            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Caches every menu item that the selection and busy logic toggle, and returns true so the
        // menu is shown.
        homeItem = menu.findItem(R.id.miHome);
        refreshItem = menu.findItem(R.id.miRefresh);
        upItem = menu.findItem(android.R.id.home);

        downloadItem = menu.findItem(R.id.miDownload);
        uploadItem = menu.findItem(R.id.miUpload);

        shareItem = menu.findItem(R.id.miShareDirectory);
        unshareItem = menu.findItem(R.id.miUnShareDirectory);
        lockItem = menu.findItem(R.id.miLockDirectory);
        unlockItem = menu.findItem(R.id.miUnLockDirectory);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations onCreate makes for a remote client.
        if (client != null) {
            if (NetworkService.instance != null)
                NetworkService.instance.server.removeListener(this);
            client.getConnection().getManager().removeReadListener(this);
        }
        super.onDestroy();
    }
}
