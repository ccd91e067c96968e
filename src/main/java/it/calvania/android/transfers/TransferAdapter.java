/*
 * Feeds transfers to a list view from three lists: every added transfer, the ones added as live,
 * and a snapshot of all of them taken in notifyDataSetChanged. Adding and clearing change the
 * first two under the adapter's lock, while getCount, getItem and getView read only the snapshot.
 * That keeps the count the list sees fixed between notifications, even while transfers arrive.
 */
package it.calvania.android.transfers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.calvania.protocol.TransferInfo;
import it.calvania.calvania.R;

import java.util.ArrayList;

/**
 * One row a transfer. Transfers may be added from any thread; the rows follow on the next
 * notifyDataSetChanged, which the screens call on the UI thread.
 */
public class TransferAdapter extends BaseAdapter
{
    Context context;
    ArrayList<TransferInfo> transfers = new ArrayList<TransferInfo>();
    ArrayList<TransferInfo> live = new ArrayList<TransferInfo>();
    ArrayList<TransferInfo> shown = new ArrayList<TransferInfo>();

    public TransferAdapter(Context context)
    {
        this.context = context;
    }

    public synchronized void addTransfer(TransferInfo transfer, boolean isLive)
    {
        transfers.add(transfer);
        if (isLive) live.add(transfer);
    }

    public synchronized boolean hasTransfer(TransferInfo transfer)
    {
        return transfers.contains(transfer);
    }

    public synchronized void clear()
    {
        transfers.clear();
        live.clear();
    }

    @Override
    public void notifyDataSetChanged()
    {
        synchronized (this) {
            // Until this runs, added or cleared transfers are not seen by the list.
            shown = new ArrayList<TransferInfo>(transfers);
        }
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return shown.size();
    }

    public Object getItem(int position) {
        return shown.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so an id changes when the snapshot changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = View.inflate(context, R.layout.transfer_item, null);

        TransferInfo transfer = shown.get(position);
        boolean isLive;
        synchronized (this) {
            isLive = live.contains(transfer);
        }

        ((TextView) convertView.findViewById(R.id.transferDevice)).setText(transfer.device.getName());
        ((TextView) convertView.findViewById(R.id.transferPath)).setText(transfer.filePath);
        ((TextView) convertView.findViewById(R.id.transferDirection)).setText(transfer.type == 1 ? "Received" : "Sent");

        // A transfer not added as live always shows Done with a full bar; a live one shows Running
        // for status 2, Stopped for 4 and Done otherwise.
        String status = "Done";
        if (isLive && transfer.status == 2) status = "Running";
        else if (isLive && transfer.status == 4) status = "Stopped";
        ((TextView) convertView.findViewById(R.id.transferStatus)).setText(status);

        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.transferProgress);
        // For example, a live transfer with status 2 and remote at 40 gives 40, while status 3 or
        // no remote gives 100.
        progress.setProgress(isLive && transfer.remote != null && transfer.status != 3 ? transfer.remote.totalProgress : 100);
        return convertView;
    }
}
