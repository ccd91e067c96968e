/*
 * Lists stored and ongoing transfers. onCreate loads database rows as inactive and then the
 * manager's active transfers, registers as an observer, and starts a thread that refreshes the
 * list every refreshInterval milliseconds. onDestroy stops that thread and unregisters.
 * NetworkService.instance must be set when the activity is created.
 */
package it.calvania.android.transfers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import it.calvania.android.NetworkService;
import it.calvania.android.TransferDatabase;
import it.calvania.protocol.TransferInfo;
import it.calvania.calvania.R;

import java.sql.SQLException;
import java.util.ArrayList;

public class TransfersActivity extends Activity implements TransferObserver
{
    ListView transfersList;
    TransferAdapter adapter;
    TransferManager transferManager;
    NetworkService networkService;
    TransferDatabase database;
    /**
     * Static, so a change applies to every instance; the value is in milliseconds.
     */
    public static int refreshInterval=500;
    Thread refreshThread;
    boolean stopped=false;

    Runnable refreshTask =new Runnable() {
        @Override
        public void run() {
            while (!stopped)
            {

                // Adapter changes are posted to the UI thread because this loop runs on its own
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                try {Thread.sleep(refreshInterval);} catch (InterruptedException e) {}
            }
        }
    };


    private void loadDatabaseTransfers()
    {
        try {

            ArrayList<TransferInfo> transfers=database.getTransfers();
            System.out.println("DATABASE TRANSFERS: "+transfers.size());
            for(TransferInfo transfer:transfers)
            {

                adapter.addTransfer(transfer, false);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    private void loadActiveTransfers() {
        System.out.println("TRANSFER NUMEBER: "+transferManager.transfers.size());
        // Reads the manager's active list directly; transfers that start later arrive through
        // onTransferUpdated.
        for(TransferInfo transferInfo: transferManager.transfers)
        {
            adapter.addTransfer(transferInfo,true);
        }
        transferManager.addObserver(this);
    }

    @Override
    public void onTransferUpdated(final TransferInfo info, int status) {

        // A known transfer gets an empty posted task, and its new values show on the next refresh
        // tick; an unknown one is added from the observer's background thread.
        if(adapter.hasTransfer(info)) runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        else adapter.addTransfer(info,true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_transfers);
        stopped=false;
        networkService=NetworkService.instance;
        transferManager= networkService.transferManager;
        transfersList=(ListView)findViewById(R.id.transfersList);
        database=new TransferDatabase(this);
        adapter=new TransferAdapter(this);
        transfersList.setAdapter(adapter);




        loadDatabaseTransfers();

        loadActiveTransfers();
        refreshThread=new Thread(refreshTask);
        refreshThread.start();
    }

    @Override
    public void onDestroy()
    {
        // Set before the interrupt so the loop exits as soon as its sleep is cut short.
        stopped=true;
        refreshThread.interrupt();
        transferManager.observers.remove(this);
        super.onDestroy();
    }
}
