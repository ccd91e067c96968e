/*
 * Shows the preference screen from the preferences XML resource; onCreate casts the host activity
 * to ShareActivity, so any other host throws ClassCastException. The remaining lifecycle overrides
 * only call through to the superclass.
 */
package it.calvania.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.Switch;

import it.calvania.android.ShareActivity;
import it.calvania.calvania.R;

import java.util.Hashtable;

public class SettingsFragment extends PreferenceFragment
{
    Hashtable<Switch,String> switchKeys=new Hashtable<>();
    ShareActivity shareActivity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareActivity=(ShareActivity)getActivity();
        // Loaded once in onCreate; the preference framework then reads and writes the default
        // SharedPreferences for these keys.
        addPreferencesFromResource(R.xml.preferences);


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
