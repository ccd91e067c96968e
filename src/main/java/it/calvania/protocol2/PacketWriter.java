/*
 * Runs a thread that drains a queue of packets onto the socket in the order they were queued,
 * writing each as its short id and then its body. It also queues a HeartbeatPacket whenever
 * Protocol.timeoutMillis has passed since the last one. Write listeners are told when a packet is
 * queued and again after its bytes are flushed.
 */
package it.calvania.protocol2;

import it.calvania.protocol.packet.ClosePacket;
import it.calvania.protocol.packet.HeartbeatPacket;
import it.calvania.protocol.packet.Packet;
import it.calvania.protocol.packet.PacketRegistry;
import it.calvania.net.socket.Protocol;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class PacketWriter implements Runnable
{
	Connection 			connection;
	Thread 				thread;
	BufferedOutputStream bufferedStream;
	DataOutputStream 	dataStream;
	int					state 		= 0;
	/**
	 * A Vector, so that send, called from any thread, and the writer thread can share the queue.
	 */
	Vector<Packet> 		queue 		= new Vector<Packet>();
	private Date 		lastHeartbeat = new Date();
	PacketManager 		manager;
	
	public PacketWriter(PacketManager manager)
	{
		this.manager = manager;
	}
	
	private Packet takeNext()
	{
		Packet packet = null;
		
		if (queue.size() > 0)
		{
			packet = queue.get(0);
			queue.remove(0);
		}
		
		return packet;
	}
	
	/**
	 * Sets state first so the loop ends after its current pass. The interrupt wakes a sleep early,
	 * and queued packets are dropped; the stream is left open.
	 */
	public void stop() throws PacketException
	{
		if (state != 1) throw new PacketException(PacketException.alreadyStoppedCode, "[PacketWriter] already stopped");
		
		state = 0;
		if (thread.isInterrupted() == false)
			thread.interrupt();
		queue.clear();
	}
	
	/**
	 * BEFORE_WRITE fires when the packet is queued, not when its bytes go out.
	 */
	protected void enqueue(Packet packet)
	{
		queue.add(packet);
		manager.dispatchWriteAsync(packet, PacketManager.BEFORE_WRITE);
	}
	
	public void start(Connection connection) throws PacketException
	{
		if (state != 0) throw new PacketException(PacketException.alreadyStartedCode, "[PacketWriter] already started");
		
		this.connection = connection;
		
		// Initialize packet writer
		try {
			bufferedStream 	= new BufferedOutputStream(this.connection.getSocket().getOutputStream(), 1024 * 1024 * 2);
			dataStream 		= new DataOutputStream(bufferedStream);
		} catch (IOException e1) {
			throw new PacketException(PacketException.connectionErrorCode, "[PacketWriter] error to start!");
		}
		
		state = 1;

		// PacketWriter Start!
		thread = new Thread(this, "Packet Writer, " + this.hashCode());
		thread.start();
	}

	@Override
	public void run() 
	{
		while (state == 1)
		{
			// Check if heartbeat elapsed...
			Date currTime = new Date();
			
			// lastHeartbeat moves only when a heartbeat is queued, so other traffic does not delay
			// it. Example: if timeoutMillis were 5000, a heartbeat would be queued about every 5
			// s.
			if (currTime.getTime() - lastHeartbeat.getTime() > Protocol.timeoutMillis) 
			{
				enqueue(new HeartbeatPacket());
				lastHeartbeat = currTime;
			}
			
			try 
			{				
				if (queue.size() > 0)
				{
					Packet packet = takeNext();
					// A class missing from the registry fails here and lands in the generic catch,
					// which stops the writer.
					short id = PacketRegistry.idOf(packet.getClass());
					
					// Heartbeat packets are not logged
					if (id != 253)
						System.out.println("Writing id: " + id);
					
					// The id is flushed before the body and the body after it, so the peer
					// receives each packet whole without waiting for the 2 MiB buffer to fill.
					dataStream.writeShort(id); 
					dataStream.flush();
					packet.writeTo(dataStream);
					dataStream.flush();
					
					manager.dispatchWriteAsync(packet, PacketManager.AFTER_WRITE);
				} else {
										
					if (connection.isPingEnabled())
					{
						ClosePacket ping = new ClosePacket();
						manager.send(ping);
						Thread.sleep(1000);
					}
					
					// Avoid CPU overhead
					Thread.sleep(10);
				}
			} catch (IOException e1) {
				connection.handleError(new PacketException(PacketException.connectionErrorCode, "[PacketWriter] error in connection somewheree"));
				state = 0; // stop!
			} catch (InterruptedException e1) {
				connection.handleError(new PacketException(PacketException.abortCode, "[PacketWriter] error thread sleep"));
				state = 0; // stop!
			} catch (Exception e1) {
				connection.handleError(new PacketException(PacketException.abortCode, "[PacketWriter] error to write packet"));
				state = 0; // stop!
				e1.printStackTrace();
			}
		}
	}
}
