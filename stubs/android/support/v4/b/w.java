// Stand-in for the shrunk support library's FragmentTransaction (android.support.v4.b.w): hands the work to android.app.FragmentTransaction.
package android.support.v4.b;

import android.app.FragmentTransaction;

public class w
{
    private final FragmentTransaction transaction;

    public w(FragmentTransaction transaction)
    {
        this.transaction = transaction;
    }

    /** replace. */
    public w a(int containerViewId, m fragment)
    {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** commit. */
    public int a()
    {
        return transaction.commit();
    }
}
