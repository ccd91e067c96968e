/*
 * Callback that NetworkService uses to report its new numeric state.
 */
package it.calvania.android;

public interface NetworkStateListener
{
    public void onNetworkStateChanged(NetworkService instance, int state);
}
