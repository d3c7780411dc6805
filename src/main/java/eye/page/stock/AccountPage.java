package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.service.AuthService;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

/**
 * The settings of the logged-in account (AccountControl). Administrators also get the
 * administration panel.
 */
public class AccountPage extends HasAccountPage<AccountSummaryVodel> {

	/** the administration panel; null unless the user is an administrator */
	public AdminVodel admin;

	public AccountPage() {
		dataPath = "Account";
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.account;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.setDataService(new AccountDataService());
	}

	@Override
	protected AccountSummaryVodel createSummary() {
		return new AccountSummaryVodel();
	}

	@Override
	protected void createVodel() {
		super.createVodel();
		// Decided once, when the vodel is built; admin stays null for every other user.
		if (AuthService.isAdminUser()) {
			admin = add(new AdminVodel());
		}
	}

	/** the page always shows the logged-in account */
	@Override
	protected void loadData() {
		// An id or data already given is kept; only when neither is set is the logged-in account
		// loaded.
		if (getRecordId() == null && recordData == null) {
			setRecordId(EqClientAuthService.get().myAccount.getRecordId());
		}
		super.loadData();
	}

}
