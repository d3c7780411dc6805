package eye.swing.stock;

import eye.swing.S;
import eye.swing.menu.EyeMenu;

/**
 * Menu of a page that belongs to an account; its items act on the view of the page shown.
 */
public class HasAccountMenu extends EyeMenu {

	public HasAccountMenu(String name) {
		super(name);
	}

	/** the view of the page shown, which must be an account page */
	public HasAccountView getPageView() {
		// The cast throws a ClassCastException when the root view is not a HasAccountView.
		return (HasAccountView) S.root;
	}

}
