/*
 * Persistent storage for ShareSelection's included and excluded path lists; every call can fail
 * with SQLException.
 */
package it.calvania.protocol;

import java.sql.SQLException;
import java.util.ArrayList;

public interface ShareSink {
	public void loadPaths(ArrayList<String> includedPaths, ArrayList<String> excludedPaths) throws SQLException;

	public void clearPaths() throws SQLException;

	public void updatePaths(ArrayList<String> includedPaths, ArrayList<String> excludedPaths) throws SQLException;
}
