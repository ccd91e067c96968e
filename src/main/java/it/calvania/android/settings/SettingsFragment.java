package it.calvania.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.e;
import android.widget.Switch;

import it.calvania.android.ShareActivity;
import it.calvania.calvania.R;

import java.util.Hashtable;

public class SettingsFragment extends e
{
    Hashtable<Switch,String> switchKeys=new Hashtable<>();
    ShareActivity shareActivity;


    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Throws ClassCastException unless the host is a ShareActivity.
        shareActivity=(ShareActivity)i();
        d(R.xml.preferences);


    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void b() {
        super.b();
    }

    @Override
    public void e() {
        super.e();
    }




    @Override
    public void p() {
        super.p();
    }


}
