// Stand-in for the shrunk in-app billing library's per-activity billing object (org.a.a.a.a): answers
// from the in-memory store in m, on the calling thread. A purchase flow fails unless a test has
// marked the sku paid with m.testPurchase.
package org.a.a.a;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class a {

    /**
     * Response code of a purchase flow that ends without a purchase (user cancelled).
     */
    static final int RESULT_USER_CANCELED = 1;

    private boolean started;
    private final List<m.a> pending = new ArrayList<m.a>();

    a() {
    }

    /**
     * Starts the billing object and runs the listeners that were waiting for it.
     */
    public void b() {
        started = true;
        List<m.a> waiting = new ArrayList<m.a>(pending);
        pending.clear();
        for(m.a listener : waiting)
            listener.a(new g());
    }

    /**
     * Stops the billing object; listeners still waiting are dropped.
     */
    public void d() {
        started = false;
        pending.clear();
    }

    /**
     * Activity results: the stand-in starts no activity, so there is nothing to handle.
     */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Runs the listener with the billing requests now if started, otherwise when b() is called.
     */
    public void b(m.a listener) {
        if(started)
            listener.a(new g());
        else
            pending.add(listener);
    }

    /**
     * Loads the inventory from the store and calls back at once.
     */
    public void a(x.d request, x.a callback) {
        callback.a(new x.c(request));
    }

    /**
     * Purchase flow: answers with the store's purchase of sku, or with RESULT_USER_CANCELED when the
     * sku is not paid.
     */
    public void a(String product, String sku, String payload, s<ag> listener) {
        ag purchase = "inapp".equals(product) ? m.findSku(sku) : null;
        if(purchase != null)
            listener.a(purchase);
        else
            listener.a(RESULT_USER_CANCELED, new Exception("Not purchased: " + sku));
    }
}
