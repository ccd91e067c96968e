/*
 * Presents this Android device to ProtocolSession: an id kept in the Authenticator settings, a
 * name from those settings or the device model, keys as Base64 text, and the paths from the
 * ShareSelection.
 */
package it.calvania.android;

import android.os.Build;
import android.util.Base64;

import it.calvania.files.ShareSelection;
import it.calvania.protocol.Authenticator;
import it.calvania.protocol.ProtocolSession;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This device as the protocol sees it: a stored random id as its "mac", the model as its name,
 * and the shared folders.
 */
public class AndroidSession extends ProtocolSession
{
    Authenticator settings;
    ShareSelection sharedFolders;

    public AndroidSession(Authenticator settings, ShareSelection sharedFolders)
    {
        this.settings = settings;
        this.sharedFolders = sharedFolders;
    }

    @Override
    public String getDeviceId()
    {
        // An empty stored value means no id yet, so the first call makes a random UUID and stores
        // it, and later calls return that same id.
        String id = settings.get("device_id", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            settings.store("device_id", id);
        }
        return id;
    }

    @Override
    public String getDisplayName(Authenticator settings)
    {
        // Reads the settings passed in, not the field, and falls back to the model when no name is
        // stored.
        return settings.get("device_name", Build.MODEL);
    }

    @Override
    public String encodeKey(byte[] keyEncoded)
    {
        return Base64.encodeToString(keyEncoded, Base64.NO_WRAP);
    }

    @Override
    public ArrayList<String> getSharedPaths()
    {
        return sharedFolders.getIncludedPaths();
    }
}
