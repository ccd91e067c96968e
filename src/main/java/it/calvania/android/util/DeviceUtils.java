/*
 * Static helpers for device identity and storage roots: a cached hardware serial read through
 * reflection, and a list of named storage paths built from the environment and from the app's
 * external files directories. appContext is a static Context that other code reads, for example
 * for the clipboard.
 */
package it.calvania.android.util;

import android.content.Context;
import android.os.Environment;

import it.calvania.protocol.Pair;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DeviceUtils {
	private static String spare = "";
	private static String serialNumber = "";
	public static Context appContext;
	
	public static String getSerialNumber(){	
		// Empty means not yet read or the last read failed, so a failed lookup is retried on the
		// next call.
		if (serialNumber.equals("")){
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				// Calls the static SystemProperties.get("ro.serialno") by reflection, since that
				// class is not in the public SDK; the receiver argument is ignored for a static
				// method.
				serialNumber = (String) get.invoke(c, "ro.serialno");
			} catch (Exception ignored) {
			}			
		}
		
		return serialNumber;
	}
	
	
	public static ArrayList<Pair> getStorageLocations(Context context){		
		
		ArrayList<Pair> res = new ArrayList<Pair>();
		
    	res.add(new Pair("Internal Storange",Environment.getExternalStorageDirectory().getPath()));    	
    	String sdcardtxt = System.getenv("SECONDARY_STORAGE");
    	
    	if (sdcardtxt != null && !sdcardtxt.equals("")){
    		res.add(new Pair("Sd card",System.getenv("SECONDARY_STORAGE")));    		
    	}
    	
    	
		final File[] dirs = context.getExternalFilesDirs(""); 
		// Starts at -1 so the first directory, the primary storage already added, is skipped; null
		// entries still advance the index.
		int index = -1;
		
		// the first entry is the primary storage, already added above
		for (File file:dirs){
			if (index != -1 && file != null){
				String path = file.getAbsolutePath();
				// Cuts the path at its Android folder to get the volume root, e.g.
				// /storage/ABCD-1234/Android/data/app/files becomes /storage/ABCD-1234, listed as
				// "Sd card 0".
				String realPath = path.substring(0,path.indexOf(File.separator+"Android"));	 
				res.add(new Pair("Sd card "+index,realPath));
			}
			index++;
		}

		return res;
	}
	
}
