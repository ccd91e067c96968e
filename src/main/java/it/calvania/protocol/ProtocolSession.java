/*
 * Platform hooks the connection code needs, such as this device's id, display name and key
 * encoding, plus one concrete helper listing local addresses.
 */
package it.calvania.protocol;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public abstract class ProtocolSession {
	public abstract String getDeviceId();
	public abstract String getDisplayName(Authenticator settings);
	public abstract String encodeKey(byte[] keyEncoded);
	public abstract ArrayList<String> getSharedPaths();

	// this machine's own addresses: discovery ignores them, so a device never probes itself
	public ArrayList<String> getBannedIps() {
		ArrayList<String> ips = new ArrayList<String>();
		// A failure while listing interfaces is printed and the addresses gathered so far are
		// returned.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
					ips.add(address.getHostAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ips;
	}
}
