/*
 * Abstract string settings store, read with a fallback value and written with store.
 */
package it.calvania.protocol;

public abstract class Authenticator {
	public abstract String get(String key, String defaultValue);
	public abstract void store(String key, String value);
}
