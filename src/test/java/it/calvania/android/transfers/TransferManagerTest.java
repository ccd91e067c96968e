package it.calvania.android.transfers;

import it.calvania.android.NetworkService;
import it.calvania.protocol.packet.FilesPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest
{
    /** A finished packet whose transfer is not (or no longer) listed is waited for a while, then left alone. */
    @Test(timeout = 10000)
    public void aFinishedPacketThatIsNotListedIsLeftAlone()
    {
        TransferManager manager = new TransferManager(Robolectric.buildService(NetworkService.class).create().get(), null);
        FilesPacket done = new FilesPacket();
        done.state = FilesPacket.STATE_DONE;
        manager.afterRead(null, done);
        manager.afterWrite(null, done);
    }
}
