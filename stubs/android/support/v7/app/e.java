// Stand-in for the shrunk support library's AppCompatActivity (android.support.v7.app.e): hands the work to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.b.r;
import android.support.v7.widget.Toolbar;

public class e extends Activity
{
    /** setSupportActionBar. */
    public void a(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    /** getSupportActionBar. */
    public a f()
    {
        return new a(getActionBar());
    }

    /** getSupportFragmentManager. */
    public r e()
    {
        return new r(getFragmentManager());
    }
}
