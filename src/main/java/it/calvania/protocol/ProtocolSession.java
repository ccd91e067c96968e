package it.calvania.protocol;

import java.util.ArrayList;

public abstract class ProtocolSession {
	public abstract String getDeviceName();
	public abstract String buildAuthMessage(Authenticator authenticator);
	public abstract String encodeKey(byte[] keyEncoded);
	public abstract ArrayList<String> getSharedPaths();
	public abstract ArrayList<String> getBannedIps();
}
