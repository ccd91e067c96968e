// Stand-in for the shrunk in-app billing library's empty request listener (org.a.a.a.s): both answers
// do nothing unless overridden.
package org.a.a.a;

public abstract class s<R> implements ao<R> {

    @Override
    public void a(R result) {
    }

    @Override
    public void a(int response, Exception e) {
    }
}
