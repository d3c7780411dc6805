package eye.swing.widget;

import javax.swing.JTextField;

/** keyboard navigation helpers for input fields */
public class NavigationHandler {

	/**
	 * Turns off focus traversal keys on the field, so Tab and Shift+Tab reach the field's own key
	 * listeners instead of moving the focus.
	 */
	public static void disableTabs(JTextField field) {
		// Only this field is affected; other components keep Tab for moving the focus.
		field.setFocusTraversalKeysEnabled(false);
	}
}
