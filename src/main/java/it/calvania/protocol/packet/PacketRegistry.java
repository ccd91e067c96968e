/*
 * Maps packet classes to the short ids sent before each body; registerAll must run before a
 * Connection starts, since the reader and writer look ids up here.
 */
package it.calvania.protocol.packet;

import java.util.HashMap;
import java.util.Map;

public class PacketRegistry 
{
	private static HashMap<Class,Short> idByClass = new HashMap<Class, Short>();
	
	/**
	 * Scans the map linearly and returns null for an id no class was registered under.
	 */
	public static Class classForId(short id)
	{
		for (Map.Entry<Class, Short> entry : idByClass.entrySet()) 
			if (entry.getValue() == id)	
				return entry.getKey();
		return null;
	}
	
	public static short idOf(Class packetClass)
	{
		return idByClass.get(packetClass);
	}
	
	public static void registerAll()
	{
		// Registry of client server protocol packets
		register(HeartbeatPacket.class, 			(short) 253);
		register(EmptyPacket.class,					(short) 14);
		register(TextPacket.class,					(short) 15);
		register(StringPacket.class,				(short) 40);
		register(FileListPacket.class,				(short) 41);
		register(StringListPacket.class,			(short) 25);
		register(FilesPacket.class,					(short) 27);
		register(PingPacket.class, 					(short) 30);
		register(ClosePacket.class, 				(short) 254);
	}
	
	/**
	 * Registering a class again replaces its id. Two classes may share an id, and classForId then
	 * returns whichever the map visits first.
	 */
	public static void register (Class packetClass, short id)
	{
		idByClass.put(packetClass, id);
	}
}
