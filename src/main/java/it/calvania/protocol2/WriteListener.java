/*
 * Callbacks a PacketManager makes when a matching packet is queued and again after it is written.
 */
package it.calvania.protocol2;

import it.calvania.protocol.packet.Packet;

public interface WriteListener 
{
	public abstract void beforeWrite(PacketManager manager, Packet packet);
	public abstract void afterWrite(PacketManager manager, Packet packet);
}
