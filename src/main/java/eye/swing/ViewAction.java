package eye.swing;

import eye.swing.menu.EyeMenuItem;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.KeyStrokeUtil;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base menu item that runs doAction and sends any failure to the error reporter, so an exception
 * never escapes the Swing event thread.
 */
public abstract class ViewAction extends EyeMenuItem {

	/**
	 * null for most ViewActions; set for use in hierarchical menus
	 */
	public ViewAction parentAction;

	private List<ViewAction> childActions;

	/** for shortcuts */
	public KeyStroke pending;

	/** manage recursion between selection listener and setting selected = true */
	protected ActionEvent currentEvent;

	public ViewAction(String name) {
		super(StringUtil.uppercaseFirstLetterInEachWord(name));
	}
		
	/**
	 * The accelerator uses the platform's menu shortcut mask, for example Ctrl on Windows.
	 */
	public ViewAction(String name, char accelerator) {
		this(name);
		setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(accelerator),
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}

	/**
	 * A null accelerator leaves the item without a shortcut.
	 */
	public ViewAction(String name, String accelerator) {
		this(name);
		if (accelerator != null) {
			setAccelerator(getKeyStroke(accelerator));
		}
	}

	/** human readable key stroke */
	static public KeyStroke getKeyStroke(String stroke) {
		return KeyStrokeUtil.parse(stroke);
	}

	static String htmlify(String action) {
		action = StringEscapeUtils.escapeHtml4(action);
		return "<html><b>" + action + "</b></html>";
	}

	/**
	 * If reporting fails as well, the original throwable is logged, not the reporting error.
	 */
	public final void actionPerformed() {
		try {
			doAction();
		} catch (Throwable t) {
			try {
				SwingRenderingService.get().report(t);
			} catch (Throwable e) {
				Log.severe("Could not report error message", t);
			}
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// If the same event object arrives again, for example when a selection listener re-fires
		// it, it is ignored so the action runs only once. A null event always runs.
		if (e != null) {
			if (currentEvent == e) {
				return;
			}
			currentEvent = e;
		}
		actionPerformed();
	}

	/**
	 * performs the action; errors are reported by actionPerformed
	 */
	public abstract void doAction();

	public List<ViewAction> getChildActions() {
		return childActions;
	}

	@Override
	public String getLabel() {
		return getName();
	}

	/**
	 *
	 * @return true if this is contained in a JMenuBar
	 */
	public boolean isInMenu() {
		// Walks up the parent chain through any kind of container.
		Container c = this.getParent();
		while (c != null) {
			if (c instanceof JMenuBar)
				return true;
			c = c.getParent();
		}
		return false;
	}

	public void setChildActions(List<ViewAction> children) {
		childActions = children;
	}
}
