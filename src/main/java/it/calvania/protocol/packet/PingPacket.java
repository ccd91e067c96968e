/*
 * Ping message with a one-byte body, 222, the same bytes a heartbeat sends; writeTo also flushes
 * the stream itself.
 */
package it.calvania.protocol.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PingPacket extends Packet
{
	public PingPacket() 
	{
		
	}
	
	@Override
	public void readFrom(DataInputStream s) throws IOException 
	{
		s.readByte();
	}

	@Override
	public void writeTo(DataOutputStream s) throws IOException 
	{
		s.writeByte(222);
		s.flush();
	}

}
