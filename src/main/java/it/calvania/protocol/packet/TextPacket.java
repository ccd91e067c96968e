/*
 * Carries one text string through Protocol's string helpers, in the same format as StringPacket
 * but under its own id.
 */
package it.calvania.protocol.packet;

import it.calvania.net.socket.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextPacket extends Packet
{
	public String text;

	/**
	 * The reader builds packets through this public no-argument constructor, so it must stay.
	 */
	public TextPacket() {
		
	}
	
	public TextPacket(String text) {
		this.text = text;
	}
	
	@Override
	public void writeTo(DataOutputStream s) throws IOException 
	{
		Protocol.writeString(s, text);
	}

	@Override
	public void readFrom(DataInputStream s) throws IOException
	{
		text = Protocol.readString(s);
	}
}
