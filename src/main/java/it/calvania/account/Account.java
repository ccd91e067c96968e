/*
 * Keeps the account's session state (sid, username, network password, premium flag) mirrored in an
 * Authenticator store and talks to the account web service for session and account calls. Each
 * network method builds a parameter list and executes an HttpRequest. On a server error it parses
 * a Response, and for most methods the Response's code may clear the local session through
 * handleErrorCode. Status changes are pushed to registered listeners on a new background thread.
 */
package it.calvania.account;

import it.calvania.net.socket.HttpRequest;
import it.calvania.net.socket.Protocol;
import it.calvania.net.socket.RequestParam;
import it.calvania.net.socket.Response;
import it.calvania.protocol.Authenticator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class Account {

	/**
	 * An empty string means there is no session, which is exactly what hasSession tests.
	 */
	public String sid;
	public String username;
	public String password;
	/**
	 * Persisted under the full_network key; callers of setPremium in this class reassign free to
	 * its negation right afterwards.
	 */
	public boolean premium = false;
	public boolean free = false;

	Authenticator prefs;

	// Copy-on-write, so the notification thread can iterate while listeners are added or removed.
	CopyOnWriteArrayList<AccountListener> listeners = new CopyOnWriteArrayList<AccountListener>();

	public Account(Authenticator auth) {
		this.prefs = auth;
		username = prefs.get("username", "");
		sid = prefs.get("sid", "");
		password = prefs.get("net_pasword", "");
		premium = Boolean.parseBoolean(prefs.get("full_network", "false"));
		free = !premium;

		// Any token stored by setNetworkToken earlier is blanked here, so getNetworkToken returns
		// an empty string until it is set again.
		prefs.store("full_network_token", "");
	}

	/**
	 * Server codes 6 and 3 end the local session through clearSession, which also sends event 3 to
	 * listeners; other codes leave the state alone.
	 */
	private void handleErrorCode(int code) {
		if (code == 6 || code == 3) {
			this.clearSession();
		}
	}

	/**
	 * Revalidates the stored sid and returns 1 on success, -2 when the server reports an error, or
	 * -1 on any exception, including a malformed body.
	 */
	public int loginWithSid() {
		int ris = 1;

		try {
			String sid = this.sid;

			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("sid", sid));

			HttpRequest req = new HttpRequest(Protocol.loginSidUrl, params);
			InputStream in = req.execute();

			if (!req.isError()) {
				// The body is premiumKey[;password]: for example, "1;abc" makes the account
				// premium with network password abc, while "0" makes it free with an empty
				// password.
				String[] response = req.readAll(in).split(";");

				int premiumKey = Integer.parseInt(response[0]);
				String password = "";
				if (response.length == 2) {
					password = response[1];
				}

				setPremium(premiumKey == 1);
				setPassword(password);
				free = !premium;

				// Listeners receive event 2 only on success.
				notifyListeners(2);
				ris = 1;
			} else {
				Response r = req.parseResponse(in);
				clearSession();
				System.out.println("web error: " + r.getCode() + " - " + r.getMessage());
				handleErrorCode(r.getCode());
				ris = -2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ris = -1;
		}
		return ris;
	}

	/**
	 * Sends the sid it is given, which need not be this.sid, and returns 1 on success, the
	 * server's code on error, or -100 on exception; success clears the local session.
	 */
	public int remoteLogout(String sid) {
		int ris = 1;
		try {

			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("sid", sid));

			HttpRequest req = new HttpRequest(Protocol.networkPasswordChangeUrl, params);
			InputStream in = req.execute();

			if (!req.isError()) {
				req.readAll(in);
				clearSession();
				ris = 1;
			} else {
				Response r = req.parseResponse(in);
				handleErrorCode(r.getCode());
				ris = r.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ris = -100;
		}
		return ris;
	}

	/**
	 * Returns 1 when the server accepts the token, and -1 for both server errors and exceptions;
	 * no account field changes on success.
	 */
	public int redeemToken(String sid, String token) {
		int ris = -1;
		try {

			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("sid", sid));
			params.add(new RequestParam("token", token));

			HttpRequest req = new HttpRequest(Protocol.updateAccountUrl, params);
			InputStream in = req.execute();
			if (!req.isError()) {
				req.readAll(in);
				ris = 1;
			} else {
				Response r = req.parseResponse(in);
				System.out.println("web error: " + r.getCode() + " - " + r.getMessage());
				handleErrorCode(r.getCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ris;
	}

	/**
	 * Returns 1 on success or -1 on any failure, because every exception is caught inside even
	 * though IOException is declared; server errors here do not go through handleErrorCode.
	 */
	public int login(String username, String password, String maccomputer) throws java.io.IOException {
		int ris = 1;
		try {
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("mac", maccomputer));
			params.add(new RequestParam("username", username));
			// The password is passed through Protocol.sha256Hex before sending, as it is in
			// register, changePassword and deleteAccount.
			params.add(new RequestParam("password", Protocol.sha256Hex(password)));

			HttpRequest req = new HttpRequest(Protocol.loginUrl, params);
			InputStream in = req.execute();

			if (!req.isError()) {
				// response: sid;premium[;network password]
				String[] response = req.readAll(in).split(";");

				String sid = response[0];

				// A body with fewer than two fields, or a non-numeric premium field, throws inside
				// the try and yields -1.
				int premiumKey = Integer.parseInt(response[1]);
				String networkPassword = "";
				if (response.length == 3) {
					networkPassword = response[2];
				}

				setPremium(premiumKey == 1);
				// Username, sid and network password are persisted together before listeners hear
				// of the login.
				saveCredentials(username, sid, networkPassword);
				free = !premium;

				notifyListeners(1);
				ris = 1;
			} else {
				Response r = req.parseResponse(in);
				System.out.println("web error: " + r.getCode() + " - " + r.getMessage());
				ris = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ris = -1;
		}
		return ris;
	}

	/**
	 * Stores the flag as "true" or "false", the form the constructor reads back with
	 * Boolean.parseBoolean.
	 */
	public void setPremium(boolean b) {
		System.out.println("Setto premium: " + b);
		this.premium = b;
		prefs.store("full_network", ((Boolean) b).toString());
	}

	/**
	 * Returns 1 on success, the server's code on error, or -100 on exception; success does not
	 * start a session.
	 */
	public int register(String username, String password) {
		int ris = 1;
		try {
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("username", username));
			params.add(new RequestParam("password", Protocol.sha256Hex(password)));

			HttpRequest req = new HttpRequest(Protocol.registerUrl, params);
			InputStream in = req.execute();

			if (!req.isError()) {
				req.readAll(in);
				ris = 1;
			} else {
				Response r = req.parseResponse(in);
				handleErrorCode(r.getCode());
				ris = r.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ris = -100;
		}
		return ris;
	}

	/**
	 * Uses the same result codes as register; success clears the local session, so hasSession
	 * becomes false.
	 */
	public int changePassword(String sid, String oldP, String newP) {
		int ris = 1;
		try {
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("sid", sid));
			params.add(new RequestParam("oldpassword", Protocol.sha256Hex(oldP)));
			params.add(new RequestParam("newpassword", Protocol.sha256Hex(newP)));

			HttpRequest req = new HttpRequest(Protocol.changePasswordUrl, params);
			InputStream in = req.execute();

			if (!req.isError()) {
				req.readAll(in);
				clearSession();
				ris = 1;
			} else {
				Response r = req.parseResponse(in);
				handleErrorCode(r.getCode());
				ris = r.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ris = -100;
		}
		return ris;
	}

	/**
	 * Reads the token from prefs on every call rather than caching it.
	 */
	public String getNetworkToken() {
		return this.prefs.get("full_network_token", "");
	}

	public void addListener(AccountListener l) {
		listeners.add(l);
	}

	public void removeListener(AccountListener l) {
		listeners.remove(l);
	}

	/**
	 * Persisted under the same net_pasword key that the constructor and clearSession use.
	 */
	public void setPassword(String password) {
		this.password = password;
		this.prefs.store("net_pasword", password);
	}

	/**
	 * Uses the same result codes as register; success clears the local session.
	 */
	public int deleteAccount(String sid, String password) {
		int ris = 1;
		try {

			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("sid", sid));
			params.add(new RequestParam("password", Protocol.sha256Hex(password)));

			HttpRequest req = new HttpRequest(Protocol.deleteAccountUrl, params);
			InputStream in = req.execute();

			if (!req.isError()) {
				req.readAll(in);
				clearSession();
				ris = 1;
			} else {
				Response r = req.parseResponse(in);
				handleErrorCode(r.getCode());
				ris = r.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ris = -100;
		}

		return ris;

	}

	/**
	 * The username is kept; sid, network password and premium are reset both in memory and in
	 * prefs, and then listeners receive event 3.
	 */
	public void clearSession() {
		this.sid = "";
		this.password = "";
		this.prefs.store("sid", "");
		this.prefs.store("net_pasword", "");
		setPremium(false);
		free = !premium ? true : false;

		notifyListeners(3);

	}

	public void setNetworkToken(String string) {
		prefs.store("full_network_token", string);
	}

	/**
	 * Keeps the fields and prefs in step, so a new Account built on the same store reloads these
	 * values.
	 */
	public void saveCredentials(String username, String sid, String password) {
		this.username = username;
		this.sid = sid;
		this.password = password;
		this.prefs.store("username", username);
		this.prefs.store("sid", sid);
		this.prefs.store("net_pasword", password);
	}

	public boolean isPremium() {
		return premium;
	}

	/**
	 * A null sid would throw here; the constructor loads it from prefs with an empty-string
	 * default.
	 */
	public boolean hasSession() {
		return !this.sid.equals("");
	}

	/**
	 * Each call starts its own thread, so listener callbacks run off the caller's thread, and two
	 * notifications may reach listeners in either order.
	 */
	public void notifyListeners(final int what) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (AccountListener l : listeners)
					l.onStatusChanged(Account.this, what);
			}
		}).start();
	}
}
