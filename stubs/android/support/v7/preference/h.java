// Stand-in for the shrunk support library's PreferenceManager (android.support.v7.preference.h): hands the work to android.preference.PreferenceManager.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class h
{
    /** getDefaultSharedPreferences. */
    public static SharedPreferences a(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
