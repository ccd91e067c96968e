// Stand-in for the shrunk support library's ActivityCompat (android.support.v4.b.a): hands the work to android.app.Activity.
package android.support.v4.b;

import android.app.Activity;

public class a
{
    /** requestPermissions. */
    public static void a(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
