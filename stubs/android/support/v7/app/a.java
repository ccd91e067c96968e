// Stand-in for the shrunk support library's ActionBar (android.support.v7.app.a): hands the work to android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a
{
    private final ActionBar actionBar;

    public a(ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    /** setTitle. */
    public void a(CharSequence title)
    {
        actionBar.setTitle(title);
    }

    /** setDisplayHomeAsUpEnabled. */
    public void a(boolean showHomeAsUp)
    {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled. */
    public void b(boolean enabled)
    {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
