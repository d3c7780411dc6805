package eye.client.service;

import eye.service.AuthService;
import eye.util.logging.Log;

/**
 * Client side of the authentication. One instance serves every page until the environment is
 * cleared (log in, log out); the user's name and password outlive it: every name or password set
 * is remembered, and a new instance starts with the remembered pair. Clearing the service (log
 * out) forgets them.
 */
public abstract class ClientAuthService extends AuthService {

	private static String savedUserName;
	private static String savedPassword;

	/**
	 * Remembers the account that the next authentication service will log in with.
	 */
	public static void configure(String userName, String password) {
		savedUserName = userName;
		savedPassword = password;
	}

	public ClientAuthService() {
		globalService = true;
		// Starts with the remembered account, which may be null.
		restore();
	}

	/** a failed login stops the start of the page, which then falls back to the login page with the reason */
	@Override
	public boolean isCritical() {
		return true;
	}

	@Override
	public void setPassword(String password) {
		super.setPassword(password);
		// Remembered, so the next instance after the environment is cleared logs in as the same
		// user.
		savedPassword = password;
	}

	@Override
	public void setUserName(String userName) {
		super.setUserName(userName);
		savedUserName = userName;
	}

	@Override
	protected void init() {
		// the account may have been configured after this instance was made
		restore();
		super.init();
	}

	private void restore() {
		// Only the user name is logged, never the password.
		if (savedUserName != null || savedPassword != null) {
			Log.config("Restore account " + savedUserName, "auth");
		}
		// Null remembered values are copied too, so a forgotten pair clears this instance.
		userName = savedUserName;
		password = savedPassword;
	}

}
