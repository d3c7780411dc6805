package eye.swing.menu;

import eye.swing.S;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPopupMenu;

/** Pop-up menu that, while showing, is the page's context menu (S.context). */
public class EyePopupMenu extends JPopupMenu {

	public EyePopupMenu() {
		setBackground(Color.white);
	}

	@Override
	public void show(Component invoker, int x, int y) {
		super.show(invoker, x, y);
		// S.context is set on every show, after the menu is showing, and is not reset here when
		// the menu hides.
		S.context = this;
	}
}
