package it.calvania.account;

/**
 * Callbacks arrive on a new thread for each notification, not on the caller's thread.
 */
public interface AccountListener {

	// event: 1 after login, 2 after a session reload, 3 after logout
	public void onStatusChanged(Account account, int event);
	
}
