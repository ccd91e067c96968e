package it.calvania.android.transfers;

import it.calvania.protocol.TransferInfo;

/**
 * Told by TransferManager, on a background thread, when a transfer starts, ends or stops.
 */
public interface TransferObserver
{
    public void onTransferUpdated(TransferInfo info, int status);
}
