/*
 * Carries one string, encoded and decoded through Protocol's string helpers.
 */
package it.calvania.protocol.packet;

import it.calvania.net.socket.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringPacket extends Packet
{
	public String value;

	/**
	 * Leaves value null; the reader creates packets through this public no-argument constructor by
	 * reflection.
	 */
	public StringPacket() 
	{	
		
	}
	
	public StringPacket(String value)
	{
		this.value = value;
	}
	
	@Override
	public void writeTo(DataOutputStream s) throws IOException 
	{
		Protocol.writeString(s, value);
	}

	@Override
	public void readFrom(DataInputStream s) throws IOException
	{
		value = Protocol.readString(s);
	}
}
