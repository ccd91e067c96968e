// Stand-in for the shrunk in-app billing library's request listener (org.a.a.a.ao).
package org.a.a.a;

public interface ao<R> {

    void a(R result);

    void a(int response, Exception e);
}
