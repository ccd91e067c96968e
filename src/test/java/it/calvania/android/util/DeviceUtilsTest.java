/*
 * Checks how DeviceUtils.getStorageLocations turns the per-volume app folders into storage roots
 * and labels. It uses a context that reports the primary volume, a null entry and a mounted card.
 */
package it.calvania.android.util;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;
import android.os.Environment;

import it.calvania.protocol.Pair;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest
{
    @Test
    public void storageLocationsAreThePrimaryAndEachMountedVolumesRoot()
    {
        // Robolectric reports one volume; a device with a removed and a mounted card reports three.
        ContextWrapper device = new ContextWrapper(RuntimeEnvironment.getApplication())
        {
            @Override
            public File[] getExternalFilesDirs(String type)
            {
                // The card entry ends in the app's Android/data/<package>/files folder, which the
                // expected root /storage/1A2B leaves out; the null entry is the volume with no
                // folder.
                return new File[]{getExternalFilesDir(type), null, new File("/storage/1A2B/Android/data/it.calvania.calvania/files")};
            }
        };
        ArrayList<Pair> roots = DeviceUtils.getStorageLocations(device);
        Pair card = roots.get(roots.size() - 1);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), roots.get(0).second);
        // The card comes last in the list and is labelled Sd card 1, though it is the third entry
        // given.
        assertEquals("Sd card 1", card.first);
        assertEquals("/storage/1A2B", card.second);
    }
}
