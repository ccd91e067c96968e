/*
 * Runs a thread that reads packets from the socket until it is stopped or hits an error. Each
 * packet is a short id, looked up in PacketRegistry, followed by a body that the new instance's
 * readFrom consumes. Read listeners hear of the packet before and after the body is read. Any
 * failure is reported to the Connection and ends the loop.
 */
package it.calvania.protocol2;

import it.calvania.protocol.packet.ClosePacket;
import it.calvania.protocol.packet.Packet;
import it.calvania.protocol.packet.PacketRegistry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PacketReader implements Runnable
{
	Connection 			connection;
	Thread 				thread;
	InputStream 		rawStream;
	BufferedInputStream bufferedStream;
	DataInputStream 	dataStream;
	int					state 			= 0;
	int					closePacketId 	= 0;
	PacketManager		manager;
	
	public PacketReader(PacketManager manager)
	{
		this.manager = manager;
	}
	
	/**
	 * Closing the buffered stream also closes the socket input, which ends a blocked read; the
	 * interrupt on its own only wakes the 50 ms sleep.
	 */
	public void stop() throws PacketException
	{
		// Throw if already stopped 
		if (state != 1) throw new PacketException(PacketException.alreadyStoppedCode, "[PacketReader] already stopped");
		
		if (thread.isInterrupted() == false)
			thread.interrupt();
		
		try { bufferedStream.close(); } catch (IOException e1) {}
		
		state = 0;
	}
	
	public void start(Connection connection) throws PacketException
	{
		if (state != 0) 
			throw new PacketException(PacketException.alreadyStartedCode, "[PacketReader] already started");
		
		this.connection 	= connection;
		
		// Initialize packet reader
		try {
			rawStream 		= this.connection.getSocket().getInputStream();
			// Buffers up to 2 MiB (1024 * 1024 * 2 bytes) of socket input.
			bufferedStream 	= new BufferedInputStream(rawStream, 1024 * 1024 * 2);
			dataStream	 	= new DataInputStream(bufferedStream);
		} catch (Exception e) {
			throw new PacketException(PacketException.connectionErrorCode, "[PacketReader] connection erro");
		}
		
		state = 1;

	    // Needs PacketRegistry.registerAll to have run first; otherwise the lookup has no id to
	    // unbox.
	    closePacketId = PacketRegistry.idOf(ClosePacket.class);
	    

		// PacketReader Start!
		thread = new Thread(this, "Packet Reader, " + this.hashCode());
		thread.start();
	}

	@Override
	public void run() 
	{
		while (state == 1)
		{
			try 
			{
				if (manager.connection.socket.isClosed()) System.out.println("LA CONNESSIONE E CHIUSA");
				dataStream.available();

				// Read packet id
				short id = dataStream.readShort();

				// Send error if close packet received
				if (id == closePacketId)
					connection.handleError(new PacketException(PacketException.abortCode, "[PacketReader] Close packet Received"));
				
				// Heartbeat packets are not logged
				if (id != 253)
					System.out.println("Packet pid: " + id);
				
				// An unknown id gives null here, so the next line throws and the generic catch
				// below stops the reader.
				Class clazz = PacketRegistry.classForId(id);
				
				// Dynamic create new packet and call read method
				Packet packet = (Packet)clazz.getConstructor().newInstance();
				
				// BEFORE_READ is dispatched asynchronously, so a listener may see the packet
				// before or after readFrom fills it.
				manager.dispatchReadAsync(packet, PacketManager.BEFORE_READ);  // Notify
				packet.readFrom(dataStream);  								   // Read packet
				manager.dispatchReadAsync(packet, PacketManager.AFTER_READ);   // Notify
				
				// Avoid CPU overhead
				Thread.sleep(50);
			} catch (IOException e1) {
				// Each catch reports through handleError, which stops the Connection, and then
				// ends this loop.
				connection.handleError(new PacketException(PacketException.connectionErrorCode, "[PacketReader] error in connection somewhere"));
				state = 0; // stop!
			} catch (InterruptedException e1) {
				connection.handleError(new PacketException(PacketException.abortCode, "[PacketReader] error thread sleep"));
				state = 0; // stop!
			} catch (Exception e1) {
				connection.handleError(new PacketException(PacketException.abortCode, "[PacketReader] CLASS GENERATION ERROR"));
				state = 0; // stop!
			}
		}
	}
}
