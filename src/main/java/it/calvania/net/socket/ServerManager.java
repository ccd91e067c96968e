/*
 * Accepts incoming TCP connections on the server port on its own thread and hands each accepted
 * socket to ConnectionManager.connect as a peer; start and stop switch the state flag that keeps
 * the accept loop running.
 */
package it.calvania.net.socket;

import it.calvania.protocol.ConnectionManager;
import it.calvania.protocol.DeviceInfo;
import it.calvania.protocol2.PacketException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerManager implements Runnable {

	Thread serverThread;
	ServerSocket serverSocket;
	ConnectionManager manager;
	
	int state = 0;
	
	public ServerManager(ConnectionManager manager){
		this.manager = manager;
	}
	
	public void start() throws PacketException {
		if(state == 0) {
			try {

				state = 1;
				serverThread = new Thread(this, "ServerManager callThread");
				serverSocket = new ServerSocket();
				// Set before bind, since a receive buffer above 64 KB must be requested before
				// binding to apply to accepted connections; 524288 is 512 KB.
				serverSocket.setReceiveBufferSize(524288);
				serverSocket.bind(new InetSocketAddress(Protocol.serverPort));
				
				serverThread.start();
			} catch (IOException e) {
				// Reset so a failed start can be retried.
				state = 0;
				throw new PacketException(PacketException.genericErrorCode, "[ServerManager] error in ServerSocket initialization");
			}
		}
	}
	
	public void stop() throws IOException {
		if(state == 1) {
			
			if(!serverThread.isInterrupted()) {
				serverThread.interrupt();
			}
			if(!serverSocket.isClosed()) {
				// Closing the socket makes the blocked accept throw, which the loop swallows
				// before checking state again.
				serverSocket.close();
			}
			state = 0;
		}
	}
	
	@Override
	public void run() {
		while(state == 1) {
			try {
				Socket client = serverSocket.accept();
				// connect runs on the accept thread, so the next accept waits until it returns;
				// any exception from one connection is ignored.
				manager.connect(client, DeviceInfo.ROLE_PEER, null);
			}catch(Exception e){}
	}
		
	}

}
