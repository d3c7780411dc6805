/*
 * An abstract menu item that acts as its own ActionListener. Constructors title-case the label,
 * use the name's first character as mnemonic, set an optional accelerator from ViewAction, and,
 * when given a menu, register themselves and join it. Every listener is wrapped so that a
 * Throwable is reported to the admin instead of escaping. closeMenu and configureForPopup adjust
 * the item after it has been placed in a menu.
 */
package eye.swing.menu;

import eye.service.ServiceEnv;
import eye.swing.Sizes;
import eye.swing.ViewAction;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;

public abstract class EyeMenuItem extends JMenuItem implements ActionListener {

	public EyeMenuItem(String name, EyeMenu menu) {
		// The name is title-cased here and again in the three-argument constructor it delegates
		// to.
		this(StringUtil.uppercaseFirstLetterInEachWord(name), null, menu);
	}

	public EyeMenuItem(String name, String accel, EyeMenu menu) {
		super(StringUtil.uppercaseFirstLetterInEachWord(name), name.charAt(0));
		if (accel != null)
			setAccelerator(ViewAction.getKeyStroke(accel));
		addToMenu(menu);

	}

	public EyeMenuItem(String name, String accel, EyePopupMenu menu) {
		super(StringUtil.uppercaseFirstLetterInEachWord(name), name.charAt(0));
		if (accel != null)
			setAccelerator(ViewAction.getKeyStroke(accel));
		addToMenu(menu);
	}

	public EyeMenuItem(String name, EyePopupMenu menu) {
		super(StringUtil.uppercaseFirstLetterInEachWord(name), name.charAt(0));
		addToMenu(menu);
	}

	/**
	 * Registers itself as listener but joins no menu; the caller must add it to a container.
	 */
	public EyeMenuItem(String name) {
		super(StringUtil.uppercaseFirstLetterInEachWord(name), name.charAt(0));
		addActionListener(this);
	}

	protected void doAction(final ActionListener listener, ActionEvent e) {
		try {
			listener.actionPerformed(e);
		} catch (Throwable t) {
			ServiceEnv.adminReport(t);
		}
	}

	@Override
	public void addActionListener(final ActionListener listener) {
		// A null listener fails the assertion when assertions are enabled; otherwise a warning is
		// logged and the call is ignored.
		if (listener == null) {
			assert false:"How did we get a null action listener?";
			Log.warning(new Exception("How did we get a null action listener?"));
			return;
		}
		// The registered listener is a wrapper that routes through doAction, so failures in any
		// listener, including this item itself, go to ServiceEnv.adminReport.
		super.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doAction(listener, e);
			}
		});
	}

	public EyeMenuItem addToMenu(EyeMenu menu) {
		addActionListener(this);
		menu.add(this);
		return this;
	}

	public void addToMenu(EyePopupMenu menu) {
		addActionListener(this);
		menu.add(this);
	}

	/**
	 * Walks up the menu hierarchy hiding each popup. From a popup it jumps to its invoker, because
	 * the popup's own parent is not part of the menu chain. It stops at the first ancestor that is
	 * not a MenuElement.
	 */
	public void closeMenu() {
		JComponent component = (JComponent) this.getParent();
		
		
		while (component instanceof MenuElement) {
			if (component instanceof JPopupMenu) {
				JPopupMenu menu = ((JPopupMenu) component);
				menu.setVisible(false);
				component = (JComponent) menu.getInvoker();
			
			} else
				component = (JComponent) component.getParent();
		}
	}

	/**
	 * put key strokes and such in here
	 */
	public EyeMenuItem configureForPopup() {

		KeyStroke stroke = getAccelerator();
		String original = getText();
		assert original != null;
		String html;
		// Only items with an accelerator change. The label becomes an HTML table with a scaled
		// 100-pixel label cell and the key text in gray. If setText throws, the error is reported
		// and the plain label restored. The accelerator is cleared either way, so the key shows
		// only as text.
		if (stroke != null) {
			String accel = KeyStrokeUtil.format(stroke);
			html = "<HTML><table border=0 width=100% cellpadding=0 cellspacing=0><tbody><tr><td width="
					+ Sizes.scale(100)
					+ "px>"
					+ original
					+ "</td><td><span color=gray>"
					+ accel + "</td></tr></tbody></table>";
			try {
				setText(html);
			} catch (Throwable t) {

				Env.adminReport("While parsing " + html, t);
				setText(original);
			}
			setAccelerator(null);

		}

		return this;
	}

	@Override
	public String toString() {
		// After configureForPopup this returns the HTML label, not the plain name.
		return getText();
	}
}
