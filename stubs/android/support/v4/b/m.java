// Stand-in for the shrunk support library's Fragment (android.support.v4.b.m): hands the work to android.app.Fragment.
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class m extends Fragment
{
    public m()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        a(context);
    }

    /** onAttach. */
    public void a(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        a(savedInstanceState);
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        b();
    }

    /** onStart. */
    public void b()
    {
        super.onStart();
    }

    @Override
    public void onDestroyView()
    {
        e();
    }

    /** onDestroyView. */
    public void e()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        p();
    }

    /** onDestroy. */
    public void p()
    {
        super.onDestroy();
    }

    /** getActivity. */
    public Activity i()
    {
        return getActivity();
    }
}
