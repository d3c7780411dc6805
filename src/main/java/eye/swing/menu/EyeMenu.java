/*
 * A transparent JMenu with a title-cased label, so the menu bar's gradient shows through. getItems
 * collects every EyeMenuItem at any depth, depth-first.
 */
package eye.swing.menu;

import eye.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.MenuElement;

public class EyeMenu extends JMenu {

	public EyeMenu(String name) {
		super(StringUtil.uppercaseFirstLetterInEachWord(name));
		// The mnemonic comes from the raw name; an empty name throws here.
		setMnemonic(name.charAt(0));
		setOpaque(false);
	}

	/**
	 * implemented by some menus
	 */
	public void doRenderWithData() {

	}

	public List<EyeMenuItem> getItems() {
		List<EyeMenuItem> items = new ArrayList();
		gather(items, this);
		return items;
	}

	private void gather(List<EyeMenuItem> items, MenuElement subMenu) {
		if (subMenu instanceof EyeMenuItem) {
			items.add((EyeMenuItem) subMenu);
		}
		// For a JMenu the sub-element is its popup menu, whose sub-elements are the items, so
		// nested submenus are reached through recursion.
		for (MenuElement e : subMenu.getSubElements()) {
			gather(items, e);
		}
	}
}
