/*
 * Heartbeat message whose body is one byte, 222, written by the sender and read and discarded by
 * the receiver.
 */
package it.calvania.protocol.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HeartbeatPacket extends Packet
{
	public HeartbeatPacket() 
	{
		
	}
	
	@Override
	public void writeTo(DataOutputStream s) throws IOException
	{
		s.writeByte(222);
	}

	@Override
	public void readFrom(DataInputStream s) throws IOException 
	{
		s.readByte();
	}

}
