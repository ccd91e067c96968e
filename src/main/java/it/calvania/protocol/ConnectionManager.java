/*
 * Makes and tracks socket links to remote devices. connect runs a handshake on each new socket; a
 * device's first link is registered in clients by completeConnection, later links to the same
 * device are added by attachConnection. A caller wanting another link uses requestConnection or
 * awaitConnection: a client-role device is dialed directly, any other is sent a PingPacket and
 * dials back. Listeners learn of links coming up (event 1) and devices dropping (event 0) on
 * separate threads.
 */
package it.calvania.protocol;

import it.calvania.account.Account;
import it.calvania.net.socket.CipherSocket;
import it.calvania.net.socket.Protocol;
import it.calvania.protocol.packet.Packet;
import it.calvania.protocol.packet.PacketRegistry;
import it.calvania.protocol.packet.PingPacket;
import it.calvania.protocol2.Connection;
import it.calvania.protocol2.PacketException;
import it.calvania.protocol2.PacketManager;
import it.calvania.protocol2.ReadListener;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ConnectionManager implements ConnectionListener, ReadListener {
	public Account settings;
	Authenticator prefs;
	ProtocolSession session;
	/**
	 * Devices with a registered first link, one per MAC as hasClientWithMac checks it.
	 */
	private ArrayList<DeviceInfo> clients=new ArrayList<DeviceInfo>();
	Vector<StateListener> listeners=new Vector<StateListener>();
	// 0 = stopped, 1 = running
	int state=0;
	/**
	 * Requests whose second is set to the new Connection by attachConnection; copy-on-write, so
	 * scans need no lock while other threads add.
	 */
	CopyOnWriteArrayList<Pair> pendingRequests = new CopyOnWriteArrayList<Pair>();
	byte localType;

	public ConnectionManager(byte type, Account settings, ProtocolSession session, Authenticator prefs) {
		localType = type;
		this.settings = settings;
		this.prefs = prefs;
		this.session = session;
	}
	
	/**
	 * Refuses with -1 when not started or the MAC is already a client; otherwise trades one byte 5
	 * each way and, if echoed, wraps the socket in a running Connection, makes it the device's
	 * first link and adds the device. Synchronized so two sockets from one device cannot both pass
	 * the duplicate check.
	 */
	private synchronized int completeConnection(DeviceInfo device, Socket socket) {
		if(state!=1||hasClientWithMac(device)){
			try {
				if(!socket.isClosed())
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -1;
		}
		try {
			socket.setSoTimeout(20000);
			OutputStream os=new BufferedOutputStream(socket.getOutputStream());
			DataOutputStream dos=new DataOutputStream(os);
			// Unbuffered, so no byte after the handshake is read ahead of the new Connection.
			InputStream is=socket.getInputStream();
			DataInputStream dis=new DataInputStream(is);
			dos.writeByte(5);
			dos.flush();
			if(dis.readByte() != 5) {
				socket.close();
				return -1;
			}
			Connection connection=new Connection(socket);
			connection.start();
			connection.addListener(this);
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add((int) PacketRegistry.idOf(PingPacket.class));
			// Only PingPacket reads reach afterRead, where the remote's request for an extra link
			// is served.
			connection.getManager().addReadListener(this, ids );
			device.setConnection(connection);
			clients.add(device);
			notifyListeners(device, connection, 1);
			System.out.println("Ip: "+socket.getInetAddress().getHostAddress()+" - Mac: "+device.mac+" - Name: "+device.name+" Type: "+(device.role==DeviceInfo.ROLE_CLIENT ? "Client" : "Server"));
		}
		catch (IOException e) {
			try {
				if(!socket.isClosed()) {
					socket.close();
					return -1;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return 0;
	}

	private void notifyListeners(final DeviceInfo device, final Connection connection, final int clientState) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				// A copy, so listeners may be added or removed while it is walked.
				for(StateListener listener : new ArrayList<StateListener>(listeners)){
					listener.onClientStateChanged(device, connection, clientState);
				}
			}
		}, "OnClientChangeState").start();
	}

	/**
	 * Dials the host of the device's first Connection at Protocol.serverPort and runs connect with
	 * a forced server role, which attaches the link; errors are only printed.
	 */
	private void openNewConnection(final DeviceInfo device) {
		System.out.println("Open new Connection");
		final Connection connection = device.getConnection();
		try {
			Socket socket = new Socket(connection.getSocket().getInetAddress().getHostAddress(), Protocol.serverPort);
			connect(socket, DeviceInfo.ROLE_SERVER, device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares by identity, so only the same DeviceInfo object given to requestConnection matches;
	 * the earliest such request wins.
	 */
	private Pair findPendingRequest(DeviceInfo device){
		Iterator<Pair> iterator=pendingRequests.iterator();
		while(iterator.hasNext()){
			Pair pair=iterator.next();
			if(pair.first==device) return pair;
		}
		return null;
	}

	private void closeClientConnections(DeviceInfo client){
		try {
			Connection baseConn=client.getConnection();
			if(baseConn.isRunning())
				baseConn.stop();
			for(Connection conn:client.connections)
				if(conn.isRunning())
					conn.stop();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PacketException e) {
			e.printStackTrace();
		}
	}

	private void closeAllClients() {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>(clients);
		for(int i=0;i<list.size();i++) {
			DeviceInfo deviceInfo = list.get(i);
			closeClientConnections(deviceInfo);
		}
	}
	
	/**
	 * Returns 2 when forceRole is ROLE_SERVER, 1 for an incoming extra link, completeConnection's
	 * 0 or -1 for a new device, -3 for this device's own id, -4 on refusal or I/O error, -5 on a
	 * failed key check, -1 otherwise. Each step writes before it reads, so two ends running this
	 * method stay in step.
	 */
	public int connect(Socket socket, byte forceRole, DeviceInfo device){
		try {
			socket.setReceiveBufferSize(512*1024);
			socket.setSendBufferSize(512*1024);
			socket.setSoTimeout(8000);
			socket.setTcpNoDelay(true);
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			boolean encrypted=false;
			dos.writeInt(Protocol.protocolVersion);
			dos.flush();
			int remoteVersion=dis.readInt();
			int local=(settings.premium ? 1:0);
			int localF=(settings.free ? 1:0);
			dos.writeByte(local);
			dos.writeByte(localF);
			dos.flush();
			byte remote = dis.readByte();
			byte remoteF = dis.readByte();
			// 1 = encrypted channel, 0 = plain channel, -1 = refused
			int res=0;
			// Both ends reach the same result: local 1/0 against a remote premium 0 gives -1 on
			// each side, 1/1 against 1/0 gives 1 on each, 1/1 against 1/1 gives 0.
			if(local==1&&localF==0){
				if(remote==0)
					res=-1;
				else
					res=1;						
			}else if(local==1&&localF==1){
				if(remote==1&&remoteF==0)
					res=1;
				else
					res=0;
			}else if(local==0){
				if(remote==1&&remoteF==0)
					res=-1;
				else
					res=0;
			}
			switch(res){
			case(1):
				// The channel key is the UTF-8 password cut or zero-padded to 16 bytes, so both
				// ends need the same account password.
				byte[] key = Arrays.copyOf(settings.password.getBytes("UTF-8"), 16);
				SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
				Socket cipherSocket=new CipherSocket(socket, "AES/CTR/NoPadding", skeySpec);
				dos=new DataOutputStream(cipherSocket.getOutputStream());
				dis=new DataInputStream(cipherSocket.getInputStream());
				KeyGenerator generator = KeyGenerator.getInstance("AES");
	            generator.init(256);
	            // Each side sends a fresh encoded session key, answers with the SHA-256 hex of the
	            // key it got, and goes on only if the answer equals the hash of its own key, else
	            // -5.
	            SecretKey sessionKey = generator.generateKey();
	            String encodedkey = session.encodeKey(sessionKey.getEncoded());
	            String keyHash = Protocol.sha256Hex(encodedkey);
	            Protocol.writeString(dos, encodedkey);
	            Protocol.writeString(dos, Protocol.sha256Hex(Protocol.readString(dis)));				
	            if(Protocol.readString(dis).trim().equals(keyHash)){
	            	socket=cipherSocket;
					System.out.println("equals"+socket.getInetAddress());
				}else{
					socket.close();
					return -5;
				}
				encrypted=true;
				break;
			case(0):
				break;
			case(-1):
				socket.close();
				return -4;
			}
			System.out.println("inizio scambio info: "+socket.getInetAddress());
			// A remote reporting this device's own id is this device itself, refused with -3.
			Protocol.writeString(dos, getSession().getDeviceId());
			dos.flush();
			String mac = Protocol.readString(dis);
			if(mac.equals(getSession().getDeviceId())) {
				socket.close();
				return -3;
			}
			byte mode=getLocalType();
			// A forced server role is sent as is, otherwise the local type; the remote's role byte
			// then replaces mode.
			dos.writeByte(forceRole==DeviceInfo.ROLE_SERVER ? DeviceInfo.ROLE_SERVER : mode);
			dos.flush();
			mode=dis.readByte();
			// An outgoing extra link attaches straight to the given device, without swapping
			// names.
			if(forceRole==DeviceInfo.ROLE_SERVER) {
				attachConnection(socket, device);
				return 2;
			} 
			// The remote sent ROLE_SERVER, so it dialed this extra link for a device already in
			// clients; an unknown MAC is refused.
			if(forceRole==DeviceInfo.ROLE_PEER&&mode==DeviceInfo.ROLE_SERVER) {		
				DeviceInfo client = findClientByMac(mac);
				if(client == null) {
					socket.close();
					return -1;
				}
				attachConnection(socket, client);
			} else {
				// Otherwise a first link: a known MAC is refused, display names are swapped and
				// completeConnection registers the device.
				if(findClientByMac(mac) != null) {
					socket.close();
					return -1;
				}
				Protocol.writeString(dos,getSession().getDisplayName(getPrefs()));
				dos.flush();
				String name = Protocol.readString(dis);
				// The remote's role byte becomes mode and this side's forceRole becomes role,
				// which requestConnection later tests.
				DeviceInfo remoteDevice = new DeviceInfo(remoteVersion, mode, forceRole, encrypted, mac, name);
				return completeConnection(remoteDevice, socket);
			}
		} catch(IOException e1) {
			try { socket.close(); } catch (IOException e2) { }
			return -4;
		} catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		return 1;
	}

	public DeviceInfo findClientByConnection(Connection conn) {
		for (DeviceInfo client : clients) {
			if(client.getConnection() == conn)
				return client;
			for(Connection c : client.connections)
				if(c==conn)
					return client;
		}
		return null;
	}

	public DeviceInfo findClientByMac(String mac) {
		for(DeviceInfo device : clients){
			if(device.mac.equals(mac))
				return device;
		}
		return null;
	}

	/**
	 * Blocks, polling every 10 ms, until attachConnection fills the request's second.
	 */
	public Connection awaitConnection(DeviceInfo device) throws InterruptedException {
		System.out.println("Richiedo network manager.");
		Pair request = requestConnection(device);
		while(request.second==null)
			Thread.sleep(10);
		Connection connection = (Connection)request.second;
		System.out.println("Socket is connected: "+connection.isRunning());
		return (Connection)request.second;
	}
	
	public void start() {
		state=1;
	}
	
	public void addListener(StateListener listener){
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Acts only on event 0 of a device's first Connection: all its links are stopped, it leaves
	 * clients and listeners get 0; an extra link closing is ignored here.
	 */
	@Override
	public void onConnectionStateChanged(Connection connection, int state) {
		DeviceInfo device=findClientByConnection(connection);
		if(device == null || device.getConnection() != connection || state != 0) return;
		closeClientConnections(device);
		removeClient(device);
		notifyListeners(device,connection, 0);
	}

	@Override
	public void beforeRead(PacketManager packetManager, Packet packet) {
		
	}

	/**
	 * A PingPacket means the remote asks for an extra link, so this side dials back.
	 */
	@Override
	public void afterRead(PacketManager packetManager, Packet packet) {
		if(packet instanceof PingPacket){
			DeviceInfo device=findClientByConnection(packetManager.connection);
			System.out.println("Ricevuto pacchetto nuova connessione!");
			openNewConnection(device);
		}
	}

	public ArrayList<DeviceInfo> getClients() {
		return clients;
	}
	
	public void removeClient(DeviceInfo device){
		int id = -1;
		for(int i=0;i<clients.size();i++){
			DeviceInfo client=clients.get(i);
			if(client.mac.equalsIgnoreCase(device.mac)){
				id=i;
				break;
			}
		}
		if(id!=-1)
			clients.remove(id);
	}

	/**
	 * Completes the earliest pending request for this DeviceInfo object by setting its second,
	 * then records the link as an extra one and tells listeners with event 1.
	 */
	public void attachConnection(Socket socket, final DeviceInfo device) {
		System.out.println("Ret 2 opennewconnection");
		Connection conn = new Connection(socket);
		conn.start();
		conn.addListener(this);
		Pair r = findPendingRequest(device);
		if(r!=null){
			r.second=conn;
			pendingRequests.remove(r);
		}
		device.addConnection(conn);
		notifyListeners(device, conn, 1);
	}
	
	/**
	 * The request is queued before dialing, so attachConnection finds it however soon the link
	 * arrives; a client-role device is dialed on a new thread, others are pinged over their first
	 * Connection.
	 */
	public Pair requestConnection(final DeviceInfo device){
		Pair request=new Pair(device, null);
		pendingRequests.add(request);
		if(device.getRole()==DeviceInfo.ROLE_CLIENT){
			new Thread(new Runnable(){
				@Override
				public void run() {
					openNewConnection(device);
				}
			},"Request Network Manager").start();
		}else{
			Connection conn=device.getConnection();
			Packet p =new PingPacket();
			conn.getManager().send(p);
			System.out.println("Richiedo network manager packet.");
		}
		return request;
	}
	/**
	 * Marking stopped first makes completeConnection refuse devices while existing links close.
	 */
	public void stop(){
		state=0;
		closeAllClients();
	}
	public void removeListener(StateListener listener) {
		for(Iterator<StateListener> iterator=listeners.iterator();iterator.hasNext();){
			StateListener current=iterator.next();
			if(current==listener){
				iterator.remove();
				break;
			}
		}
	}
	public boolean isStopped() {
		return state==0;
	}
	public boolean hasClientWithMac(DeviceInfo device) {
		for(DeviceInfo client : clients){
			if(client.mac.equalsIgnoreCase(device.mac))
				return true;
		}
		return false;
	}
	public byte getLocalType() {
		return localType;
	}
	public ProtocolSession getSession() {
		return session;
	}
	public Authenticator getPrefs() {
		return prefs;
	}
}
