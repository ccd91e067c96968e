/*
 * Feeds a GridView with the clients held by a ConnectionManager, reading the size and entries live
 * from getClients() instead of from the ArrayAdapter's own storage, so the count is 0 until
 * setClientList supplies a manager. Each cell shows the device name with an icon chosen from the
 * device mode.
 */
package it.calvania.android.devices;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.calvania.protocol.ConnectionManager;
import it.calvania.protocol.DeviceInfo;
import it.calvania.calvania.R;

public class DeviceAdapter extends ArrayAdapter {
	
	/**
	 * Read directly by DevicesFragment.refreshWaitingView; while it is null the grid is empty.
	 */
	ConnectionManager clientList = null;
	Activity activity;
	
	public DeviceAdapter(Activity activity,int resource){
		super(activity,resource);		
		this.activity = activity;
	}

	/**
	 * Returns null until a client list is set, and for a position the client list no longer has
	 * (the network's threads shrink it before the grid hears of the change).
	 */
	public DeviceInfo getClient(int position){		
		return (clientList != null && position < clientList.getClients().size()) ? clientList.getClients().get(position) : null;
	}
	

	public void setClientList(ConnectionManager clientList) {
		this.clientList = clientList;
		
		// Posted to the UI thread because the caller may be a network callback; the grid then asks
		// getCount and getView again.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();		
			}
		});		
	}
	
	@Override
	public int getCount() {		
		// Overrides the ArrayAdapter count, so items added through add() are not shown; getView
		// also reads only getClient.
		return (clientList != null) ? clientList.getClients().size() : 0;
	}

	@Override
	public Object getItem(int position) { 
		return getClient(position);
	}

	
     @Override
     public View getView(int position, View convertView, ViewGroup parent) 
     {
    	 // Reuses a recycled cell when the grid offers one, so its old icon may still be set.
    	 if (convertView == null){
    		 convertView = View.inflate(getContext(), R.layout.grid_item, null);
    	 }
    	 
    	 TextView clientName = (TextView) convertView.findViewById(R.id.name);
    	 
    	 
    	 DeviceInfo client = getClient(position);
    	 if (client != null){
    		 clientName.setText(client.getName());
    		 byte mode = client.getMode();
    		 
    		 // Encrypted devices get the smartphone icon and the three send/receive modes get the
    		 // workstation icon; any other mode keeps whatever icon the recycled cell already had.
    		 if (mode == DeviceInfo.MODE_ENCRYPTED){
    			 Resources res = activity.getResources();
    			 clientName.setCompoundDrawablesWithIntrinsicBounds (null, res.getDrawable(R.drawable.smartphone), null, null);
    		 } else if (mode == DeviceInfo.MODE_SEND || mode == DeviceInfo.MODE_RECEIVE || mode == DeviceInfo.MODE_SEND_RECEIVE){
    			 Resources res = activity.getResources();
    			 clientName.setCompoundDrawablesWithIntrinsicBounds (null, res.getDrawable(R.drawable.workstation), null, null);
    		 }
    	 }
    	 
    	 return convertView;
     }
}
