// Stand-in for the shrunk in-app billing library's billing requests (org.a.a.a.g): consumes purchases
// from the in-memory store in m.
package org.a.a.a;

public class g {

    /**
     * Response code when the token matches no purchase (item not owned).
     */
    static final int RESULT_ITEM_NOT_OWNED = 8;

    g() {
    }

    /**
     * Removes the purchase with this token and answers with the token, or answers
     * RESULT_ITEM_NOT_OWNED when there is none.
     */
    public void c(String token, ao<Object> listener) {
        if(token != null && m.removeToken(token))
            listener.a((Object) token);
        else
            listener.a(RESULT_ITEM_NOT_OWNED, new Exception("No purchase with token: " + token));
    }
}
