/*
 * Runs the network side of the app as a started service, and hands out the app-wide account,
 * transfer database and shared folders, each made on first use and kept on MyApplication. A start
 * command while stopped builds one ConnectionManager, passes it to the server, requester and
 * transfer managers, and starts them in that order while the state moves from 0 through 1 to 2. A
 * failure, or destroying the service, stops them in reverse order and returns to 0. Listeners sit
 * in a static list guarded by the class lock and hear every state change.
 */
package it.calvania.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import it.calvania.account.Account;
import it.calvania.android.transfers.TransferManager;
import it.calvania.android.util.AppSettings;
import it.calvania.files.ShareSelection;
import it.calvania.net.socket.Protocol;
import it.calvania.net.socket.RequesterManager;
import it.calvania.net.socket.ServerManager;
import it.calvania.protocol.ConnectionManager;
import it.calvania.protocol.DeviceInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs the LAN side while started: the connection manager, the server socket, discovery and the
 * transfer manager. State 0 is stopped, 1 starting, 2 running; listeners hear every change.
 */
public class NetworkService extends Service
{
    public static NetworkService instance;
    static ArrayList<NetworkStateListener> listeners = new ArrayList<NetworkStateListener>();

    public ConnectionManager server;
    public TransferManager transferManager;
    ServerManager serverManager;
    RequesterManager requesterManager;
    int state = 0;

    /**
     * The one account of the app, shared by the screens and the connection manager.
     */
    public static synchronized Account getAccount(Context context)
    {
        // app.settings is set only here, together with the account, so onStartCommand must call
        // this before it reads app.settings.
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.account == null) {
            app.settings = new AppSettings(app);
            app.account = new Account(app.settings);
        }
        return app.account;
    }

    public static synchronized TransferDatabase getTransferDatabase(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.database == null)
            app.database = new TransferDatabase(app);
        return app.database;
    }

    public static synchronized ShareSelection getSharedFolders(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.sharedFolders == null) {
            // This nested call to another synchronized static method works because the class lock
            // is reentrant, and it makes the database first if needed.
            app.sharedFolders = new ShareSelection(getTransferDatabase(app));
            app.sharedFolders.loadPaths();
        }
        return app.sharedFolders;
    }

    /**
     * A listener that joins while the service exists is told the current state at once.
     */
    public static synchronized void addListener(NetworkStateListener listener)
    {
        listeners.add(listener);
        // With no service running, the listener hears nothing until the next change.
        if (instance != null)
            listener.onNetworkStateChanged(instance, instance.state);
    }

    public static synchronized void removeListener(NetworkStateListener listener)
    {
        listeners.remove(listener);
    }

    public int getState()
    {
        return state;
    }

    private void setState(int state)
    {
        this.state = state;
        // The listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners from its callback without disturbing the loop.
        ArrayList<NetworkStateListener> current;
        synchronized (NetworkService.class) {
            current = new ArrayList<NetworkStateListener>(listeners);
        }
        for (NetworkStateListener listener : current)
            listener.onNetworkStateChanged(this, state);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only a stopped service builds the network; start commands at state 1 or 2 are ignored.
        if (state == 0) {
            setState(1);
            try {
                Protocol.dataDirectory = new File(Environment.getExternalStorageDirectory(), "CalvaNia").getPath() + File.separator;
                Account account = getAccount(this);
                MyApplication app = (MyApplication) getApplicationContext();
                server = new ConnectionManager(DeviceInfo.MODE_ENCRYPTED, account, new AndroidSession(app.settings, getSharedFolders(this)), app.settings);
                serverManager = new ServerManager(server);
                requesterManager = new RequesterManager(server);
                transferManager = new TransferManager(this, server);
                server.start();
                serverManager.start();
                requesterManager.start();
                transferManager.start();
                setState(2);
            } catch (Exception e) {
                e.printStackTrace();
                // The null checks in stopNetwork let it stop whatever was created before the
                // failure.
                stopNetwork();
            }
        }
        // With START_NOT_STICKY, the system does not restart the service after killing the
        // process.
        return START_NOT_STICKY;
    }

    private void stopNetwork()
    {
        try {
            if (transferManager != null) transferManager.stop();
            if (requesterManager != null) requesterManager.stop();
            if (serverManager != null) serverManager.stop();
            if (server != null) server.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setState(0);
    }

    @Override
    public void onDestroy()
    {
        stopNetwork();
        // Cleared after stopping, so addListener no longer reports the state of a destroyed
        // service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
