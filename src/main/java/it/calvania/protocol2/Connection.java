/*
 * Owns one socket and its PacketManager and tracks whether the link is up (state 1) or down (state
 * 0). start hands the socket to the manager's reader and writer threads. Any error they report
 * comes back through handleError, which stops everything once. Listeners hear each change on their
 * own new thread.
 */
package it.calvania.protocol2;

import it.calvania.protocol.ConnectionListener;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Logger;

public class Connection 
{
	PacketManager manager;
	Socket 			socket;
	boolean			pingEnabled = false;
	ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	int				state 	= 0;  
	
	public Connection(Socket socket)
	{
		this.socket 	= socket;
		manager			= new PacketManager(this);
	}
	
	/**
	 * Each listener runs on a separate thread, so callbacks can overlap and arrive in any order.
	 */
	private void notifyListeners(int state)
	{
		final Connection connection = this;
		for (final ConnectionListener listener : listeners)
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					listener.onConnectionStateChanged(connection, state);
				}
			}).start();
	}
	
	/**
	 * Only acts from state 0; a second call while running does nothing. State is set first, so an
	 * error while starting stops the connection, and then listeners are not told it is up.
	 */
	public void start()
	{
		if (state == 0)
		{
			state = 1;
			try { 
				manager.start(this); 
			} catch (PacketException e) {
				handleError(e);
			}
			
			if (state == 1)
				notifyListeners(1);
		}
	}
	
	public void addListener(ConnectionListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Synchronized with stop, so when the reader and writer fail together, only the first call
	 * finds state 1 and tears down; later calls do nothing.
	 */
	public synchronized void handleError(PacketException error)
	{
		Logger.getLogger("AppLog").warning(error.getMessage());
		try { stop(); } catch (PacketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setPingEnabled(boolean set) 
	{
		pingEnabled = set;
	}
	
	public synchronized void stop() throws PacketException, IOException
	{
		if (state == 1)
		{
			state = 0;
			if (socket.isClosed() == false)
				socket.close();

			// Skipped when the manager never started, since its stop throws when it is not
			// running.
			if (manager.state != 0)
				manager.stop();
			
			notifyListeners(0);
		}
	}
	
	public PacketManager getManager()
	{
		return manager;
	}

	public boolean isRunning() 
	{
		return state == 1;
	}

	public Socket getSocket() 
	{
		return socket;
	}

	public boolean isPingEnabled() 
	{
		return pingEnabled;
	}
}
