/*
 * Shows the devices found on the network as a grid and turns taps into transfers. NetworkService
 * reports the network state: at state 2 the fragment hands the service's ConnectionManager to the
 * DeviceAdapter and subscribes to its client changes, and at state 0 it shows the start-service
 * hint. Each client change re-renders the grid and the waiting spinner on the UI thread. A tap
 * either sends the files picked in ShareActivity or opens the remote file manager, while a long
 * press offers clipboard and close actions for that device.
 */
package it.calvania.android.devices;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.calvania.android.NetworkService;
import it.calvania.android.NetworkStateListener;
import it.calvania.android.ShareActivity;
import it.calvania.android.filemanager.FileManagerActivity;
import it.calvania.android.util.DeviceUtils;
import it.calvania.protocol.ConnectionManager;
import it.calvania.protocol.DeviceInfo;
import it.calvania.protocol.StateListener;
import it.calvania.protocol2.Connection;
import it.calvania.protocol.packet.ClosePacket;
import it.calvania.protocol.packet.EmptyPacket;
import it.calvania.protocol.packet.FilesPacket;
import it.calvania.protocol.packet.TextPacket;
import it.calvania.calvania.R;

import java.util.Date;

/**
 * Registers with NetworkService when its view is built and removes itself in onDestroyView(). It
 * also listens to the ConnectionManager once the network reaches state 2.
 */
public class DevicesFragment extends Fragment implements StateListener,NetworkStateListener {

	/**
	 * Created in onCreateView before the fragment registers with NetworkService, so state
	 * callbacks find it set.
	 */
	DeviceAdapter adapter;
	
	GridView clientsView;	
	ProgressBar waitingProgress;
	TextView waitingText;
	
	ImageView arrowImage;
	TextView hintText;
	
	
	/**
	 * Host activity, set in onCreate; it holds the send mode and the selected files and provides
	 * the UI thread for every view update.
	 */
	ShareActivity shareActivity;
	
	
	/* Metodi di utilita */
	private void refreshWaitingView(){
		
		// Reads the adapter's manager so the spinner follows the same list that the grid shows.
		ConnectionManager clientList = adapter.clientList;
		
		// The spinner shows only while a running manager has no clients; no manager, a stopped one
		// or one with any client hides it.
		if (clientList == null || clientList.isStopped() == true)
			setWaitingVisible(false);
		else
			if (clientList.getClients().size() == 0){
				setWaitingVisible(true);
			} else {
				setWaitingVisible(false);
			}		
		
	}	
	/**
	 * Both visibility helpers post to the UI thread, so network callbacks can call them from any
	 * thread.
	 */
	private void setStartServiceVisible(final boolean visible){
		shareActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!visible){					
					arrowImage.setVisibility(View.GONE);
					hintText.setVisibility(View.GONE);					
				} else {					
					arrowImage.setVisibility(View.VISIBLE);
					hintText.setVisibility(View.VISIBLE);
				}
			}
		});
	}	
	private void setWaitingVisible(final boolean visible){
		shareActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!visible){
					waitingProgress.setVisibility(View.GONE);
					waitingText.setVisibility(View.GONE);
				} else {
					waitingProgress.setVisibility(View.VISIBLE);
					waitingText.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.fragment_devices, container, false);
		
		clientsView = (GridView) v.findViewById(R.id.clients_view);		
		waitingProgress = (ProgressBar) v.findViewById(R.id.waitingfordevicebar);
		waitingText = (TextView) v.findViewById(R.id.waitingfordevicestextview);
		arrowImage = (ImageView) v.findViewById(R.id.startServiceArrow);
		hintText = (TextView) v.findViewById(R.id.startServiceText);
				
		adapter = new DeviceAdapter(getActivity(),R.layout.grid_item);
		
		clientsView.setAdapter(adapter);
		clientsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	DeviceAdapter adapt = (DeviceAdapter) clientsView.getAdapter();
		    	DeviceInfo selectedClient = adapt.getClient(position);
		    	
		    	if (selectedClient != null){	    		    		
		    		
		    		// In send mode the tap delivers the files chosen before this screen and closes
		    		// the share flow; otherwise it opens the device's remote file browser,
		    		// identified by its MAC.
		    		if (shareActivity.sendMode){	    			
		    			// The packet name joins the literal "{DEFAULT}" with the current time in
		    			// milliseconds.
		    			FilesPacket filesPkt = new FilesPacket("{DEFAULT}"+new Date().getTime(),shareActivity.selectedFiles);					
		    			selectedClient.getConnection().getManager().send(filesPkt);
		    			
		    			shareActivity.finish();
		    		} else {
		    			Intent intent = new Intent(shareActivity,FileManagerActivity.class);					
		    			intent.putExtra("clientmac", selectedClient.getMac());				
		    			shareActivity.startActivity(intent);					
		    		}
		    		
		    	}	    	
			}	
		});
		// Returning true below consumes the long press, so the item click listener does not also
		// fire.
		clientsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v,final int position, long id) {
				final DeviceAdapter adapt = (DeviceAdapter) clientsView.getAdapter();
				// Captured as final so the menu callback, which runs later, acts on the device
				// pressed now; getClient returns null if the list has shrunk past this position.
				final DeviceInfo selectedClient = adapt.getClient(position);
				
				PopupMenu popupMenu = new PopupMenu(shareActivity,v);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                
                // inflate the menu
                android.view.Menu menu = popupMenu.getMenu();
                menuInflater.inflate(R.menu.devices_popup_menu, menu);
                
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						
						
						Context context = DeviceUtils.appContext;
				        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);						
						
						// Copy sends an empty packet to the device, paste sends this phone's
						// primary clip as text, and close sends a close packet and then turns
						// pinging on for that connection.
						if (menuItem.getItemId() == R.id.copyclipboard){								
							EmptyPacket pkt = new EmptyPacket();
							selectedClient.getConnection().getManager().send(pkt);
							
						} else if (menuItem.getItemId() == R.id.pasteclipboard){
							
							// Stays empty when there is no clip or its first item has no text, so
							// a TextPacket is still sent with "".
							String text = "";
							
							ClipData clip = clipboard.getPrimaryClip();
							if (clip != null){
								ClipData.Item item = clip.getItemAt(0);
								
								if (item != null && item.getText() != null){
									text = item.getText().toString();									
								}
							}
							
							TextPacket txtPkt = new TextPacket(text);
							selectedClient.getConnection().getManager().send(txtPkt);
							
						} else if (menuItem.getItemId() == R.id.closeconnection){
							
							ClosePacket closePacket = new ClosePacket();								
							selectedClient.getConnection().getManager().send(closePacket);																
							selectedClient.getConnection().setPingEnabled(true);
							
																	
						}
						
						
						
						return true;
					}
                });
                
                
                
                popupMenu.show();								
				return true;
			}
		});

		// Registered last, once the adapter and views exist, since state callbacks touch both.
		NetworkService.addListener(this);		
		return v;
	}
		
	
	@Override
	public void onAttach(Context context) {		
		super.onAttach(context);		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// onCreate runs before onCreateView, so every listener sees this set; the cast requires
		// the fragment to be hosted by a ShareActivity.
		shareActivity = (ShareActivity) getActivity();
	}	

	
	@Override
	public void onClientStateChanged(DeviceInfo info, Connection con, int state) {
		// Copied to a final local so the posted Runnable can use it.
		final DeviceAdapter adapter = this.adapter;
		
		// Client changes come from the network side, so the grid refresh is posted to the UI
		// thread.
		shareActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				System.out.println("ESEGUO UPDATE");
				adapter.notifyDataSetChanged();	
				refreshWaitingView();
			}
		});	
	}	
	
	@Override
	public void onNetworkStateChanged(NetworkService s,int state) {	
		// State 2 means the service has a server: hide the hint, bind its client list and listen
		// for its client changes. States other than 2 and 0 change only the spinner.
		if (state == 2) {
			setStartServiceVisible(false);
			
			adapter.setClientList(s.server);
			s.server.addListener(this);
		} else if (state == 0){
			setStartServiceVisible(true);						
		}	
		
		
		// Runs for every state so the spinner follows the list just bound, or none.
		refreshWaitingView();
	}

	
	
	
	@Override
	public void onStart() {		
		super.onStart();
	}
	
	
	@Override
	public void onDestroyView() {		
		super.onDestroy();
		// Unregisters from both sources so no callbacks reach views that are gone; the null checks
		// cover a service that is not running or has no server.
		NetworkService.removeListener(this);
		if (NetworkService.instance != null && NetworkService.instance.server != null)
			NetworkService.instance.server.removeListener(this);
	}

	

}
