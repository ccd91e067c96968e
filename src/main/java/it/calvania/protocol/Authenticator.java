package it.calvania.protocol;

public abstract class Authenticator {
	public abstract String sign(String nonce, String mac);
	public abstract void store(String key, String value);
}
