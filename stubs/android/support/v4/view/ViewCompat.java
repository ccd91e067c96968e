// Stand-in for the support library's ViewCompat (android.support.v4.view.ViewCompat): hands the work
// to android.view.View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void stopNestedScroll(View view) {
        view.stopNestedScroll();
    }
}
