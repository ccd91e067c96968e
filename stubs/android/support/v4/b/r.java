// Stand-in for the shrunk support library's FragmentManager (android.support.v4.b.r): hands the work to android.app.FragmentManager.
package android.support.v4.b;

import android.app.FragmentManager;

public class r
{
    private final FragmentManager manager;

    public r(FragmentManager manager)
    {
        this.manager = manager;
    }

    /** findFragmentById; null when there is none. */
    public m a(int id)
    {
        return (m) manager.findFragmentById(id);
    }

    /** beginTransaction. */
    public w a()
    {
        return new w(manager.beginTransaction());
    }
}
