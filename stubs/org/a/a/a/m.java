// Stand-in for the shrunk in-app billing library's entry point (org.a.a.a.m): creates the activity's
// billing object and holds the one in-memory store of purchases.
// The store starts empty and answers unpaid. Only tests call testPurchase and testReset; nothing
// else in the app or in this stand-in adds a purchase.
package org.a.a.a;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class m {

    private static final List<ag> purchases = new ArrayList<ag>();

    /**
     * Runs with the billing requests once the billing object is started.
     */
    public static abstract class a {
        public abstract void a(g requests);
    }

    /**
     * Creates the activity's billing object. The configuration carries nothing the stand-in needs.
     */
    public static org.a.a.a.a a(Activity activity, e config) {
        return new org.a.a.a.a();
    }

    /**
     * TEST ONLY: marks sku as paid with the given purchase token.
     */
    public static void testPurchase(String sku, String token) {
        synchronized(purchases) {
            purchases.add(new ag(sku, token));
        }
    }

    /**
     * TEST ONLY: empties the store, so everything answers unpaid again.
     */
    public static void testReset() {
        synchronized(purchases) {
            purchases.clear();
        }
    }

    static List<ag> purchases() {
        synchronized(purchases) {
            return new ArrayList<ag>(purchases);
        }
    }

    static ag findSku(String sku) {
        synchronized(purchases) {
            for(ag purchase : purchases) {
                if(purchase.sku.equals(sku))
                    return purchase;
            }
            return null;
        }
    }

    static boolean removeToken(String token) {
        synchronized(purchases) {
            for(Iterator<ag> it = purchases.iterator(); it.hasNext(); ) {
                if(it.next().g.equals(token)) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }
}
