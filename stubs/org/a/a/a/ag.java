// Stand-in for the shrunk in-app billing library's purchase (org.a.a.a.ag).
package org.a.a.a;

public class ag {

    public final String sku;
    /**
     * The purchase token.
     */
    public final String g;

    ag(String sku, String token) {
        this.sku = sku;
        this.g = token;
    }
}
