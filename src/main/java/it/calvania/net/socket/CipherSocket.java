/*
 * Wraps an existing socket so that everything written to it is encrypted and everything read from
 * it is decrypted with one shared secret key. Every socket option, address query and lifecycle
 * call is passed to the wrapped socket, and this object's own inherited socket state is never
 * used. Only getInputStream and getOutputStream differ: each builds a Cipher from the stored
 * transformation, the key and a fixed IV on first use, wraps the wrapped socket's stream, and
 * returns that same wrapper on later calls. Both directions share the key and IV, so the peer must
 * use an identical transformation and key.
 */
package it.calvania.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CipherSocket extends Socket {

	private final Socket sock;
	/**
	 * Transformation string given to Cipher.getInstance; it is only checked when a stream is first
	 * requested, so an empty or unknown value fails there as an IOException rather than in the
	 * constructor.
	 */
	private String transformation = "";
	/**
	 * Last value passed through setSoTimeout on this wrapper, kept only for toString; a timeout
	 * set directly on the wrapped socket is not reflected here, while getSoTimeout asks the
	 * wrapped socket.
	 */
	private int soTimeout = 0;
	private final long createdAt = System.currentTimeMillis();

	SecretKey key;
	// one cipher stream each way, so bytes one stream has read ahead are not lost to a later caller
	private InputStream cipherIn;
	private OutputStream cipherOut;

	public CipherSocket(Socket sock, String transformation, SecretKey key) {

		this.sock = sock;
		this.transformation = transformation;
		this.key = key;
	}

	@Override
	public void bind(SocketAddress address) throws IOException {
		sock.bind(address);

	}

	@Override
	public synchronized void close() throws IOException {
		// Closes only the wrapped socket; the cached cipher streams are not closed here, and a
		// CipherOutputStream only calls doFinal, emitting its last block, when it is itself
		// closed.
		sock.close();
	}

	@Override
	public void connect(SocketAddress address) throws IOException {
		sock.connect(address);

	}

	@Override
	public void connect(SocketAddress address, int timeout) throws IOException {
		sock.connect(address, timeout);
	}

	@Override
	public SocketChannel getChannel() {

		return sock.getChannel();
	}

	@Override
	public InetAddress getInetAddress() {
		return sock.getInetAddress();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (cipherIn != null) return cipherIn;
		InputStream toCipherI = sock.getInputStream();

		Cipher deCipher = null;
		try {
			// Decryption cipher built on the first call only; any failure from getInstance or
			// init, such as an unsupported transformation or an IV length the mode rejects, is
			// rethrown as IOException carrying the original message.
			deCipher = Cipher.getInstance(transformation);
			byte[] nullIV = new byte[deCipher.getBlockSize()];

			Arrays.fill(nullIV, (byte) 0x0F);

			// Same 16-byte IV as getOutputStream uses, so what one side encrypts decrypts on the
			// other only when both use this constant and the same key.
			IvParameterSpec ivSpec =

			new IvParameterSpec(
					new byte[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 1 });

			deCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Failed to init cipher: " + e.getMessage());
		}

		return cipherIn = new CipherInputStream(toCipherI, deCipher);

	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return sock.getKeepAlive();
	}

	@Override
	public InetAddress getLocalAddress() {

		return sock.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return sock.getLocalPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {

		return sock.getLocalSocketAddress();
	}

	@Override
	public boolean getOOBInline() throws SocketException {

		return sock.getOOBInline();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (cipherOut != null) return cipherOut;
		OutputStream toCipherO = sock.getOutputStream();
		Cipher enCipher = null;
		try {
			// Encryption cipher mirroring getInputStream: same transformation, key and IV, with
			// failures likewise turned into IOException.
			enCipher = Cipher.getInstance(transformation);
			byte[] nullIV = new byte[enCipher.getBlockSize()];

			Arrays.fill(nullIV, (byte) 0x0F);

			IvParameterSpec ivSpec =

			new IvParameterSpec(new byte[] {

			0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 1 });

			enCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		} catch (Exception e) {

			throw new IOException("Failed to init cipher: " + e.getMessage());
		}
		// Bytes written pass through the cipher before reaching the wrapped socket; in a block
		// mode a partial block stays buffered in the cipher until more data arrives or the stream
		// is closed.
		return cipherOut = new CipherOutputStream(toCipherO, enCipher);
	}

	@Override
	public int getPort() {
		return sock.getPort();
	}

	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		return sock.getReceiveBufferSize();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return sock.getRemoteSocketAddress();
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return sock.getReuseAddress();
	}

	@Override
	public synchronized int getSendBufferSize() throws SocketException {
		return sock.getSendBufferSize();
	}

	@Override
	public int getSoLinger() throws SocketException {
		return sock.getSoLinger();
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException {
		return sock.getSoTimeout();
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return sock.getTcpNoDelay();
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return sock.getTrafficClass();
	}

	@Override
	public boolean isBound() {
		return sock.isBound();
	}

	@Override
	public boolean isClosed() {
		return sock.isClosed();
	}

	@Override
	public boolean isConnected() {
		return sock.isConnected();
	}

	@Override
	public boolean isInputShutdown() {
		return sock.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return sock.isOutputShutdown();
	}

	@Override
	public void sendUrgentData(int data) throws IOException {
		sock.sendUrgentData(data);

	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		sock.setKeepAlive(on);

	}

	@Override
	public void setOOBInline(boolean on) throws SocketException {
		sock.setOOBInline(on);

	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		sock.setPerformancePreferences(connectionTime, latency, bandwidth);

	}

	@Override
	public synchronized void setReceiveBufferSize(int size)
			throws SocketException {
		sock.setReceiveBufferSize(size);

	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		sock.setReuseAddress(on);

	}

	@Override
	public synchronized void setSendBufferSize(int size) throws SocketException {
		sock.setSendBufferSize(size);

	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		sock.setSoLinger(on, linger);

	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		// Stored before forwarding, so toString reports the value even if the wrapped socket
		// rejects it and throws.
		soTimeout = timeout;
		sock.setSoTimeout(timeout);

	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		sock.setTcpNoDelay(on);

	}

	@Override
	public void setTrafficClass(int trafficClass) throws SocketException {
		sock.setTrafficClass(trafficClass);

	}

	@Override
	public void shutdownInput() throws IOException {
		sock.shutdownInput();

	}

	@Override
	public void shutdownOutput() throws IOException {
		sock.shutdownOutput();

	}

	@Override
	public String toString() {
		// Uptime is whole seconds by integer division, so 2500 ms after creation prints 1.
		return "CipherSocket [sock=" + sock + "]"+"\nSO_TIMEOUT: "+soTimeout+"\nUPTIME: "+ (System.currentTimeMillis()-createdAt)/1000;
	}
}
