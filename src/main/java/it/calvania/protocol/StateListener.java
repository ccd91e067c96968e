/*
 * Receives ConnectionManager's device events: 1 when a link comes up, 0 when a device drops.
 */
package it.calvania.protocol;

import it.calvania.protocol2.Connection;

public interface StateListener {
	public void onClientStateChanged(DeviceInfo client, Connection connection, int event);
}
