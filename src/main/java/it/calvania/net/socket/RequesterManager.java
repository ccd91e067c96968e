/*
 * Finds other devices on the local network by UDP broadcast and opens TCP connections to those not
 * already known. After start, a timer sends the probe text to every interface broadcast address on
 * the discovery port, while a receive thread listens on that same port. For each sender that is
 * not loopback, banned, already being probed or already connected, probeHost connects to the
 * server port from a new thread and passes the socket to ConnectionManager.connect as a client.
 * The state field is 1 while running; stop sets it to 0 and closes both sockets so the loops end.
 */
package it.calvania.net.socket;

import it.calvania.protocol.ConnectionManager;
import it.calvania.protocol.DeviceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unused")
public class RequesterManager {

	int state = 0;
	DatagramSocket sendSocket, receiveSocket;
	InetAddress broadcastAddress;
	ConnectionManager manager;
	Thread receiveThread;
	Timer callTimer;

	// Copy-on-write: the probe threads remove hosts while the receive thread walks the list.
	CopyOnWriteArrayList<String> pendingHosts = new CopyOnWriteArrayList<String>();
	
	ArrayList<NetworkInterface> networkInterfaces;
	public RequesterManager(ConnectionManager manager) {
		this.manager = manager;
		
	}
	
	private void probeHost(final String host) {
		pendingHosts.add(host);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Socket client;
				try {
					client = new Socket(host, Protocol.serverPort);
					
					// A result of -3 leaves the host in pendingHosts, so later datagrams from it
					// are ignored; any other result removes it.
					boolean result = manager.connect(client, DeviceInfo.ROLE_CLIENT, null) != -3;

					if (result) {
						pendingHosts.remove(host);

					}

				} catch (Exception e1) {
					// The host could not be reached: its next broadcast probes it again.
					pendingHosts.remove(host);
				}
			}
		}).start();
	}
	

	TimerTask broadcastTask = (new TimerTask() {
		
		@Override
		public void run() {

			try {
				// A tick that fires after stop sees state 0 and sends nothing.
				if (state == 1) {
					
					byte[] buffer = new String("SEARCH_CLIENT").getBytes();
					Date now = new Date();
					// refresh the interface list at most every 15 seconds
					if (now.getTime() - lastInterfaceRefresh.getTime() > 15000) {
						
						networkInterfaces = Collections
								.list(NetworkInterface.getNetworkInterfaces());
						lastInterfaceRefresh = now;
					}
					
					for (NetworkInterface i : networkInterfaces) {

						for (InterfaceAddress ia : i.getInterfaceAddresses()) {
							InetAddress broadcast = ia.getBroadcast();
							// Addresses without a broadcast address, such as IPv6 ones, return
							// null and are skipped.
							if (broadcast == null) {
								continue;
							}
							try {
								DatagramPacket sendPacket = new DatagramPacket(
										buffer, buffer.length, broadcast,
										Protocol.discoveryPort);

								// Send errors are swallowed per address, so one failing interface
								// does not stop the rest.
								sendSocket.send(sendPacket);
							} catch (Exception e) {

							}
						}
					}
					
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			}

		}
	});

	Runnable receiveTask = new Runnable() {

		@Override
		public void run() {
			
			byte[] buffer = new String("SEARCH_CLIENT").getBytes();
			Date lastBannedRefresh = new Date();
			// The buffer is sized to the 13-byte probe text; only the sender address of each
			// datagram is used, never its contents.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			ArrayList<String> bannedIps = manager.getSession().getBannedIps();
			try {
				while (state == 1) {
					receiveSocket.receive(packet);
					
					String current = packet.getAddress().getHostAddress();
					Date now = new Date();
					// refresh the banned list at most every 15 seconds
					if(now.getTime()-lastBannedRefresh.getTime() > 15000)
						bannedIps = manager.getSession().getBannedIps();
					else
						now = lastBannedRefresh;
					boolean seen = false;
					
					if (current.equals("127.0.0.1")) {
						seen = true;
					}
					
					if (!seen) {
						for (String ip : bannedIps) {
							if (current.equals(ip)) {
								seen = true;
								break;
							}
						}
					}
					
					if (!seen) {
						for (String ip : pendingHosts) {

							if (current.equals(ip)) {
								seen = true;
								break;
							}
						}
					}
					
					if (!seen) {
						for (DeviceInfo client : manager.getClients()) {

							if (current
									.equals(client.getConnection().getSocket().getInetAddress()
											.getHostAddress())) {
								seen = true;

								break;
							}
						}
					}
					if(!seen) {
						System.out.println("Ecco qualcosa: "+packet.getAddress().getHostAddress());
						probeHost(packet.getAddress().getHostAddress());
					}
					
					try {
						// Pauses pollInterval after every datagram, limiting how fast probes
						// start; an interrupt from stop is ignored and the loop exits on the state
						// check or the closed socket.
						Thread.sleep(Protocol.pollInterval);
					} catch (InterruptedException e) {
					}
					
					// When the banned list was not refreshed, now was reset to the old timestamp,
					// so this keeps the 15-second window counting from the last actual refresh.
					lastBannedRefresh = now;
					
				}
			} catch (UnknownHostException e1) {
				
				e1.printStackTrace();
			} catch (IOException e) {
				
			}
			
		}
		
	};
	
	public void start() throws SocketException, UnknownHostException {
		if (state == 0) {
			sendSocket = new DatagramSocket();
			sendSocket.setBroadcast(true);
			receiveSocket = new DatagramSocket(Protocol.discoveryPort, InetAddress.getByName("0.0.0.0"));
			receiveSocket.setBroadcast(true);
			broadcastAddress = InetAddress.getByName("255.255.255.255");
			// Set before the timer and thread start, because both loops act only while it is 1.
			state = 1;
			networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			callTimer = new Timer("RequesterManager callThread");
			// A TimerTask runs on one timer only, so each start wraps broadcastTask in a new one.
			callTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					broadcastTask.run();
				}
			}, 0, Protocol.broadcastInterval);
			receiveThread = new Thread(receiveTask, "RequesterManager receiveThread");
			
			receiveThread.start();
		}
		
	}

	public void stop() {
		// Closing receiveSocket makes the blocked receive throw, which ends the receive loop;
		// state 0 then lets start run again with new sockets, timer and thread.
		state = 0;
		if(callTimer != null)
			callTimer.cancel();
		if(receiveThread != null && !receiveThread.isInterrupted())
			receiveThread.interrupt();
		if(sendSocket != null && !sendSocket.isClosed())
			sendSocket.close();
		if(receiveSocket != null && !receiveSocket.isClosed())
			receiveSocket.close();
		
	}
	
	/**
	 * Time of the last interface list load; it starts at construction, and start loads the list
	 * without updating it.
	 */
	Date lastInterfaceRefresh = new Date();
}
