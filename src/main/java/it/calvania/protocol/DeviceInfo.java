/*
 * Describes one remote device: its id, display name, the role byte it announced (stored as mode),
 * the role this side forced (stored as role), protocol version and encryption flag, plus its first
 * Connection and the extra Connections attached later.
 */
package it.calvania.protocol;

import it.calvania.protocol2.Connection;

import java.util.ArrayList;

public class DeviceInfo {
	public static byte MODE_SEND			=0b00000001;
	public static byte MODE_RECEIVE			=0b00000010;
	public static byte MODE_SEND_RECEIVE	=0b00000011;
	public static byte MODE_ENCRYPTED		=0b00000110;
	/**
	 * Role bytes sent during connect; ROLE_SERVER marks a socket dialed for an extra link to a
	 * known device.
	 */
	public static byte ROLE_SERVER			=122;
	public static byte ROLE_CLIENT			=1;
	public static byte ROLE_PEER			=2;
	
	String name;
	String mac;
	byte mode;
	byte role;
	int protocolVersion;
	boolean encrypted;
	Connection connection;
	ArrayList<Connection> connections=new ArrayList<Connection>();

	public DeviceInfo(int protocolVersion, byte mode, byte role, boolean encrypted, String mac, String name){
		this.mac = mac;
		this.name = name;
		this.mode=mode;
		this.role=role;
		this.protocolVersion=protocolVersion;
		this.encrypted=encrypted;
	}
	/**
	 * Leaves mode, role and version at zero and encrypted false.
	 */
	public DeviceInfo(String mac, String name) {
		this.mac = mac;
		this.name = name;
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	public void addConnection(Connection conn){
		connections.add(conn);
	}
	public String getMac(){
		return mac;
	}
	
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public String getName() {
		return name;
	}

	public byte getMode() {
		return mode;
	}

	public byte getRole() {
		return role;
	}
	
	
}
