// Stand-in for the shrunk in-app billing library's configuration (org.a.a.a.e): the stand-in store
// needs no settings, so it holds nothing.
package org.a.a.a;

import android.content.Context;

public class e {

    public e(Context context) {
    }
}
