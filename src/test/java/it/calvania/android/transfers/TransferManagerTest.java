/*
 * Exercises TransferManager under Robolectric with a NetworkService built in the test. One test
 * feeds it packets whose transfer it has no record of. The other checks the observer list that the
 * transfers activity and fragment join and leave.
 */
package it.calvania.android.transfers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import it.calvania.android.NetworkService;
import it.calvania.android.ShareActivity;
import it.calvania.calvania.R;
import it.calvania.protocol.packet.FilesPacket;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest
{
    /** A finished packet whose transfer is not (or no longer) listed is waited for a while, then left alone. */
    @Test(timeout = 10000)
    public void aFinishedPacketThatIsNotListedIsLeftAlone()
    {
        // The second constructor argument and the packet manager given to both callbacks are null,
        // so this passes only if neither is used for an unlisted packet.
        TransferManager manager = new TransferManager(Robolectric.buildService(NetworkService.class).create().get(), null);
        FilesPacket done = new FilesPacket();
        done.state = FilesPacket.STATE_DONE;
        manager.afterRead(null, done);
        manager.afterWrite(null, done);
    }

    /** The transfers screens observe the running manager once each, and stop at destroy. */
    @Test
    public void transferScreensObserveOnceUntilDestroyed()
    {
        // The service is created and started like a running one, so its transferManager field is
        // the one both screens find.
        ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class).create().startCommand(0, 1);
        TransferManager manager = service.get().transferManager;
        ActivityController<TransfersActivity> activity = Robolectric.buildActivity(TransfersActivity.class).setup();
        // The openMode extra makes the share activity show a TransfersFragment in mainFrame, as
        // the cast on the next line expects.
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("openMode", "openTransfers")).setup();
        TransfersFragment fragment = (TransfersFragment) share.get().getFragmentManager().findFragmentById(R.id.mainFrame);
        // A state change after setup must not register the fragment a second time; the frequency
        // of 1 checks that.
        fragment.onNetworkStateChanged(service.get(), 2);
        assertEquals(1, Collections.frequency(manager.observers, fragment));
        assertEquals(1, Collections.frequency(manager.observers, activity.get()));

        // The screens are destroyed before the service, and each must then be gone from the list.
        activity.destroy();
        share.destroy();
        assertFalse(manager.observers.contains(activity.get()));
        assertFalse(manager.observers.contains(fragment));
        service.destroy();
    }
}
