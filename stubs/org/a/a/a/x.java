// Stand-in for the shrunk in-app billing library's inventory (org.a.a.a.x): a snapshot of the
// in-memory store in m. Only the "inapp" product is supported.
package org.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class x {

    public interface a {
        void a(x.c products);
    }

    /**
     * Inventory request.
     */
    public static class d {

        boolean loadPurchases;

        public static d b() {
            return new d();
        }

        /**
         * Asks for all purchases to be loaded.
         */
        public d c() {
            loadPurchases = true;
            return this;
        }
    }

    /**
     * Loaded inventory, by product.
     */
    public static class c {

        private final List<ag> purchases;

        c(d request) {
            purchases = request.loadPurchases ? m.purchases() : new ArrayList<ag>();
        }

        public b a(String product) {
            boolean supported = "inapp".equals(product);
            return new b(supported, supported ? purchases : new ArrayList<ag>());
        }
    }

    /**
     * One product's inventory.
     */
    public static class b {

        /**
         * Whether the product is supported.
         */
        public final boolean b;
        private final List<ag> purchases;

        b(boolean supported, List<ag> purchases) {
            this.b = supported;
            this.purchases = purchases;
        }

        /**
         * Whether sku is purchased.
         */
        public boolean a(String sku) {
            for(ag purchase : purchases) {
                if(purchase.sku.equals(sku))
                    return true;
            }
            return false;
        }

        /**
         * The purchases, elements ag.
         */
        public List<ag> a() {
            return purchases;
        }
    }
}
