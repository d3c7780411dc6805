package eye.client.service.stock;

import eye.transfer.EyeRecord;
import eye.util.logging.Log;

/**
 * Authentication for pages run without a UI (tests and mock runs): the account preferences are
 * made up locally instead of being fetched from the server.
 */
public class MockEqClientAuthService extends EqClientAuthService {

	private static final String MOCK_USER = "mock-user";

	public MockEqClientAuthService() {
		// An account that is already present is kept; only without one is the mock user set.
		if (!isUserPresent()) {
			setUserName(MOCK_USER);
			setPassword(MOCK_USER);
		}
	}

	/**
	 * Answers with the preferences the server would give a plain account that accepted the
	 * terms: without a subscription (status 2).
	 */
	@Override
	protected void doFetch() {
		needsUpdate = false;
		Log.config("Auth:mock", "auth");
		EyeRecord prefs = new EyeRecord();
		prefs.setName(getUserName());
		prefs.setLabel(getUserName());
		prefs.set("status", 2);
		prefs.set("isStudent", false);
		prefs.set("isProfessor", false);
		prefs.set("acceptedTerms", true);
		// Handled as if the server had answered with these preferences.
		updateFromFetch(prefs);
	}

}
