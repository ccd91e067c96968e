package it.calvania.android;

import android.app.Application;

import it.calvania.account.Account;
import it.calvania.android.util.AppSettings;
import it.calvania.android.util.DeviceUtils;
import it.calvania.files.ShareSelection;
import it.calvania.protocol.packet.PacketRegistry;

/**
 * Registers the packets before any connection, and holds what the screens and the service share:
 * the account, the transfer database, the shared folders and the billing configuration.
 */
public class MyApplication extends Application
{
    static MyApplication instance;

    org.a.a.a.e config;
    AppSettings settings;
    Account account;
    TransferDatabase database;
    ShareSelection sharedFolders;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        DeviceUtils.appContext = this;
        PacketRegistry.registerAll();
        config = new org.a.a.a.e(this);
    }

    public org.a.a.a.e getConfig() {
        return config;
    }
}
