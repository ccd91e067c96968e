/*
 * A packet with no body: only its registered id crosses the wire, and reading or writing it
 * touches no stream bytes.
 */
package it.calvania.protocol.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class EmptyPacket extends Packet
{
	public EmptyPacket() 
	{
		
	}
	
	@Override
	public void writeTo(DataOutputStream s) 
	{
		// DUMMY! DO NOTHING!
	}

	@Override
	public void readFrom(DataInputStream s) 
	{
		// DUMMY! DO NOTHING!
	}

}
