/*
 * Provides the key/value settings that Authenticator uses, stored in EncryptedPreferences with an
 * in-memory cache in front. Reads fill the cache on first use, and writes update the cache and the
 * storage together.
 */
package it.calvania.android.util;

import android.content.Context;

import it.calvania.android.EncryptedPreferences;
import it.calvania.protocol.Authenticator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppSettings extends Authenticator {
	
	public EncryptedPreferences prefs;	
	// Synchronized like the Hashtable it replaces, but null values are allowed, as in prefs.
	Map<String,String> cache = Collections.synchronizedMap(new HashMap<String,String>());
	
	
	public AppSettings(Context context){
		prefs = new EncryptedPreferences(context,"App-Setting","YOUR_SETTINGS_KEY",true);
	}
	
	
	
	@Override
	public String get(String key, String defaultValue) {
		
		// A null lookup counts as a miss, so a key whose cached value is null is read from prefs
		// again each time.
		String value = cache.get(key);
		
		if (value == null){
			value = prefs.get(key, defaultValue);
			// Whatever prefs returns is cached; if it returns the default for an unset key,
			// get("k","a") caches "a" and a later get("k","b") returns "a".
			cache.put(key, value);
		}
				
		return value;
	}

	@Override
	public void store(String key, String value) {
		cache.put(key, value);
		prefs.put(key, value);
	}

	
}
