/*
 * Sends a header string, an int count and that many strings, printing each value on both sides.
 */
package it.calvania.protocol.packet;

import it.calvania.net.socket.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StringListPacket extends Packet
{
	public ArrayList<String> values = new ArrayList<String>();
	public String header = "";

	public StringListPacket() 
	{	
		
	}
	
	/**
	 * The no-argument constructor leaves header as an empty string rather than null.
	 */
	public StringListPacket(String header) {
		this.header = header;
	}
	
	@Override
	public void writeTo(DataOutputStream s) throws IOException 
	{
		Protocol.writeString(s, header);
		
		s.writeInt(values.size());
		for (String value : values)
		{
			Protocol.writeString(s, value);
			System.out.println(value);
		}
	}

	@Override
	public void readFrom(DataInputStream s) throws IOException
	{
		header = Protocol.readString(s);
		
		// readFrom replaces the header but appends to values, so entries already in the list are
		// kept.
		int count = s.readInt();
		
		for (int i = 0; i < count; i++)
		{
			values.add(Protocol.readString(s));
			System.out.println(values.get(values.size() - 1));
		}
	}
}
