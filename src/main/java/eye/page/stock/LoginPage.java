package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.page.SwingPage;
import eye.transfer.EyeType;
import eye.util.LoginEx;
import eye.vodel.page.Env;
import eye.vodel.service.MockDataService;

/**
 * The login page, the only page shown without a logged-in user. Its view asks for the account,
 * which HoldingPage.configureAccount then logs in with.
 */
public class LoginPage extends SwingPage {

	/** log in through Ally (TradeKing) instead of with a name and password */
	public static boolean USE_TRADE_KING;

	/** why the last login failed, shown to the user; null for none */
	public LoginEx loginException;
	/** the loginException of the next login page, for a login given up elsewhere; null for none */
	public static LoginEx nextLoginException;

	/**
	 * The page's type and its starting failure are both fixed when it is made, so later changes to
	 * USE_TRADE_KING or nextLoginException only reach login pages made after them.
	 */
	public LoginPage() {
		setLabel("Login");
		// the form's dock; the default "Overview" does not exist on this page
		setInitialDocks("login");
		if (USE_TRADE_KING) {
			setType("TradeKingLogin");
		}
		// The failure is taken over once and then cleared, so only the next login page shows it
		// and the one after starts clean.
		loginException = nextLoginException;
		nextLoginException = null;
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.account;
	}

	/**
	 * The auth service is installed so the environment can check for a user; the page has no
	 * record, so its data service is a mock one.
	 */
	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.ensureService(EqClientAuthService.class);
		env.setDataService(new MockDataService());
	}

	/** the login form is built by the view; the page itself holds no data */
	@Override
	protected void createVodel() {
	}

}
