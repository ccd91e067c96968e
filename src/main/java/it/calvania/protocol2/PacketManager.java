/*
 * Ties one Connection to a PacketReader and a PacketWriter, each running on its own thread, and
 * fans packet events out to listeners. Listeners register with a list of packet ids. They are
 * called before and after a packet with a matching id is read or written. Each event passes
 * through two new threads: a dispatch method starts one that calls the synchronized notify method,
 * which starts another to walk the listeners. Callbacks therefore run off the I/O threads, and
 * their order is not guaranteed.
 */
package it.calvania.protocol2;

import it.calvania.protocol.packet.Packet;
import it.calvania.protocol.packet.PacketRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PacketManager 
{
	/**
	 * Event modes passed from the reader and writer to choose beforeRead/afterRead or
	 * beforeWrite/afterWrite.
	 */
	protected static 	int BEFORE_READ  	= 0;
	protected static 	int AFTER_READ   	= 1;
	protected static 	int BEFORE_WRITE 	= 2;
	protected static 	int AFTER_WRITE  	= 3;
	/**
	 * Shared by all managers: start takes its value as instanceId and increments it, and stop
	 * decrements it.
	 */
	public 	 static 	int instanceCount	= 0;
	public 	 static 	int MODE_SEND		= 1;
	public 	 static 	int MODE_RECEIVE	= 2;

	int instanceId;
	
	private HashMap<ReadListener, ArrayList<Integer>> readListeners = new HashMap<ReadListener, ArrayList<Integer>>();
	private HashMap<WriteListener, ArrayList<Integer>> writeListeners = new HashMap<WriteListener, ArrayList<Integer>>();
	int state = 0;
	private PacketReader 	reader;
	private PacketWriter 	writer;
	public Connection		connection;

	public PacketManager(Connection connection)
	{
		this.connection = connection;
		this.reader 	= new PacketReader(this);
		this.writer 	= new PacketWriter(this);
	}

	/**
	 * Throws when not running. Otherwise it clears all listeners, then stops the reader and the
	 * writer if each is still running.
	 */
	public synchronized void stop() throws PacketException
	{	
		System.out.println("Stoppo PacketManager " + instanceId);
		instanceCount -= 1;
		if (state != 1) throw new PacketException(PacketException.alreadyStoppedCode, "[PacketManager] already stopped"); 
		state = 0;
		readListeners.clear();
		writeListeners.clear();
		if (reader.state != 0) reader.stop();
		if (writer.state != 0) writer.stop();
	}
	
	public void send(Packet packet)
	{
		// Schedule packet for send
		writer.enqueue(packet);
	}
	
	protected void dispatchReadAsync(final Packet packet, final int mode)
	{	
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				notifyReadListeners(packet, mode);
			}
		}).start();
	}	

	public void start(Connection connection) throws PacketException
	{
		this.instanceId = instanceCount;
		instanceCount += 1;
		System.out.println("Starto PacketManager " + this.instanceId);
		// The reader starts before the writer, and state becomes 1 only after both have started
		// without throwing.
		if (state == 0)
		{
			reader.start(connection);  // Reader starting...
			writer.start(connection);  // Writer starting...
			state = 1;
		}
	}

	public void removeReadListener(ReadListener readListener) { readListeners.remove(readListener); }
	/**
	 * Registering the same listener again replaces its id list, since the map is keyed by
	 * listener.
	 */
	public void addReadListener(ReadListener readListener, ArrayList<Integer> packetTypes) { readListeners.put(readListener, packetTypes); }
	public void addWriteListener(WriteListener listener, ArrayList<Integer> packetTypes) { writeListeners.put(listener, packetTypes); }
	
	protected synchronized void notifyReadListeners(final Packet packet, final int mode)
	{
		final PacketManager manager = this;

		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The Integer id is unboxed and compared numerically with the registered short.
				// The break ends the id list on the first match, so each listener gets at most one
				// call per event.
				for (ReadListener listener : readListeners.keySet()) 
					for (Integer id : readListeners.get(listener))
						if (id == PacketRegistry.idOf(packet.getClass()))
						{
							if (mode == BEFORE_READ) 
							{
								listener.beforeRead(manager, packet);
							} else 
							
							if (mode == AFTER_READ) 
							{
								listener.afterRead(manager, packet);
							}
							break;
						}
			}
		}, "PacketManagerReadReceiveEvent").start();
	}
	
	protected void dispatchWriteAsync(final Packet packet, final int mode)
	{	
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				notifyWriteListeners(packet, mode);
			}
		}).start();
	}
	
	protected synchronized void notifyWriteListeners(final Packet packet, final int mode)
	{
		final PacketManager manager = this;
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				for (WriteListener listener : writeListeners.keySet())
				{
					// Every registered packet type is compared; the break gives at most one call
					// per packet. A listener with an empty id list is never called.
					Iterator<Integer> ids = writeListeners.get(listener).iterator();
					while (ids.hasNext())
						if (ids.next() == PacketRegistry.idOf(packet.getClass()))
						{
							if (mode == BEFORE_WRITE) 
							{
								listener.beforeWrite(manager, packet);
							} else 
							
							if (mode == AFTER_WRITE) 
							{
								listener.afterWrite(manager, packet);
							}
							break;
						}
				}
			}
		}, "PacketManagerWriteSendEvent").start();
	}
}
