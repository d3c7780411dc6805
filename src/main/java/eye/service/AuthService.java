/*
 * Holds the session's user name, password, optional display label and account flags as a service
 * in the ServiceEnv. The no-argument get() starts the service if it is not already starting, while
 * get(env) only looks it up.
 */
package eye.service;

import eye.util.StringUtil;
import eye.util.logging.Log;

/**  
 * Keep track of user name and password pair 
 */
public abstract class AuthService extends EyeService {

	public static String NAME_KEY = "Name";
	public static String PASSWORD_KEY = "Password";

	public static final String DEBUG_DATA_KEY = "debug-data";
	public static final String SUPER_ADMIN_MODE = "superAdminMode";

	public static AuthService get() {
		AuthService svc = (AuthService) ServiceEnv.get().requireService(
				AuthService.class);
		// A null result reports that the environment was set up without this service.
		if (svc == null) {
			throw new IllegalStateException(
					"Auth Service must be initialized with environment");
		}
		if (!svc.isStarting()) {
			svc.start(ServiceEnv.get());
		}
		return svc;
	}

	public static AuthService get(ServiceEnv env) {
		if (env == null)
			env = ServiceEnv.get();
		return env.requireService(AuthService.class);
	}

	public static boolean isAdminUser() {
		try {
			// Any failure, including a missing service, reads as not admin.
			return get().adminAccount;
		} catch (Throwable e) {
			return false;
		}
	}
	private boolean isInstitutional;
	protected String userName, password;
	private String userLabel;
	public boolean adminAccount;
	public boolean superAdminMode;
	public boolean useDebugData;

	public void clear() {
		Log.config("Clear username and password", "auth");
		setUserName(null);
		setPassword(null);
	}

	public String getPassword() {
		return password;
	}

	/** label has precedence over user name, where present */
	public String getUserLabel() {
		return userLabel == null ? getUserName() : userLabel;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isInstitutional() {
		// Admin users always count as institutional, whatever the stored flag says.
		return isInstitutional || isAdminUser();
	}

	public boolean isUserPresent() {
		// Both the password and the user name must be non-empty; a name alone is not enough.
		return StringUtil.notEmpty(password) && StringUtil.notEmpty(userName);
	}

	public void setInstitutional(boolean isInstitutional) {
		this.isInstitutional = isInstitutional;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public void setUserLabel(String userLabel) {
		this.userLabel = userLabel;
	}

	public void setUserName(String userName) {
		Log.config("Set account to " + userName, "auth");
		this.userName = userName;
	}

	public void update() {
		
	}

	@Override
	protected void init() {
		Log.config("init auth service", "auth");
	}



}
