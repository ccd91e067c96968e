/*
 * Callback for Connection state changes; ConnectionManager drops a device on event 0.
 */
package it.calvania.protocol;

import it.calvania.protocol2.Connection;

public interface ConnectionListener {
	public void onConnectionStateChanged(Connection connection, int event);
}
