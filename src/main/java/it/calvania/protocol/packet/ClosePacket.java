/*
 * Marks the close message: no body bytes follow its id, so reading and writing it transfer
 * nothing.
 */
package it.calvania.protocol.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ClosePacket extends Packet
{
	// No payload
	@Override
	public void writeTo(DataOutputStream s) 
	{
	}

	@Override
	public void readFrom(DataInputStream s) 
	{
	}
}
