/*
 * Callbacks a PacketManager makes around reading a packet whose id the listener registered for.
 */
package it.calvania.protocol2;

import it.calvania.protocol.packet.Packet;

public interface ReadListener 
{
	public void beforeRead(PacketManager manager, Packet packet);
	public void afterRead(PacketManager manager, Packet packet);
}
