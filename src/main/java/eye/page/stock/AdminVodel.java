package eye.page.stock;

import eye.vodel.Vodel;
import eye.vodel.common.TableVodel;

/**
 * Administration panel of the account page: the admin actions and the table of accounts.
 */
public class AdminVodel extends Vodel {

	/** the accounts listed by "Show accounts" */
	public final TableVodel users;

	/**
	 * AccountPage builds this panel only for administrators.
	 */
	public AdminVodel() {
		setLabel("Admin");
		users = add(new TableVodel("admin-users"));
		// the listing is only shown, never written into the account
		users.saved = false;
	}

}
