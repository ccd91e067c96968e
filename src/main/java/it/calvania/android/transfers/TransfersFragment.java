/*
 * Fragment form of the transfer list. onCreate caches the host as ShareActivity, which
 * onCreateView needs for the database and adapter. onCreateView then loads stored transfers,
 * registers with NetworkService and starts the refresh thread. Active transfers and the observer
 * registration come only when the service reports state 2, which also replaces the manager and
 * reloads the whole list. onDestroy stops the refresh thread and removes both registrations.
 */
package it.calvania.android.transfers;

import android.content.Context;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.calvania.android.NetworkService;
import it.calvania.android.NetworkStateListener;
import it.calvania.android.ShareActivity;
import it.calvania.android.TransferDatabase;
import it.calvania.protocol.TransferInfo;
import it.calvania.calvania.R;

import java.sql.SQLException;
import java.util.ArrayList;

public class TransfersFragment extends Fragment implements
    NetworkStateListener,
    TransferObserver
{
    ListView transfersList;
    TransferAdapter adapter;
    TransferManager transferManager;
    TransferDatabase database;
    public static int refreshInterval=500;
    Thread refreshThread;
    boolean stopped=false;
    /**
     * Set in onCreate; the refresh thread and onCreateView both depend on it being non-null.
     */
    ShareActivity activity;
    Runnable refreshTask =new Runnable()
    {
        @Override
        public void run() {
            while (!stopped)
            {

                // Runs on the refresh thread, so each update is posted to the host activity's UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                try {Thread.sleep(refreshInterval);} catch (InterruptedException e) {}
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_transfers,container,false);
        stopped=false;
        transfersList=(ListView)view.findViewById(R.id.transfersList);
        // The transfer manager is not read here; active transfers are left to
        // onNetworkStateChanged.
        database=new TransferDatabase(activity);
        adapter=new TransferAdapter(activity);
        transfersList.setAdapter(adapter);




        loadDatabaseTransfers();


        // This registration must be undone in onDestroy(), or the service keeps calling a detached
        // fragment.
        NetworkService.addListener(this);

        refreshThread=new Thread(refreshTask);
        refreshThread.start();

        return view;
    }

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
        for(TransferInfo transferInfo: transferManager.transfers)
        {
            adapter.addTransfer(transferInfo,true);
        }
        // addObserver skips an observer it already has, so repeated calls add it once.
        transferManager.addObserver(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host other than ShareActivity throws ClassCastException here.
        activity=(ShareActivity)getActivity();

    }


    @Override
    public void onTransferUpdated(final TransferInfo info, int status) {

        // Only unknown transfers are added; changes to known ones appear on the next refresh tick.
        if(!adapter.hasTransfer(info)) adapter.addTransfer(info,true);
    }

    @Override
    public void onNetworkStateChanged(NetworkService service, int state) {
        // The manager is fetched again from the service, and the list is cleared before reloading
        // so that earlier rows are not duplicated.
        if(state==2)
        {
            transferManager=service.transferManager;
            adapter.clear();
            loadDatabaseTransfers();
            loadActiveTransfers();
        }

    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy()
    {
        stopped=true;
        refreshThread.interrupt();
        NetworkService.removeListener(this);
        // The manager is still null when state 2 never arrived, so there is no observer to remove.
        if(transferManager!=null) transferManager.observers.remove(this);
        super.onDestroy();
    }
}
