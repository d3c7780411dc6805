/*
 * Installs one application-wide AWT listener that sees key and mouse events, plus focus events
 * when focus logging is on, before any component handles them. Presses in the main window hide
 * dialogs, tips and autohide dock frames; entering a component marks its enclosing dock as moused
 * over; popup triggers open the context menu of the nearest item wrapper. Key presses and clicks
 * re-enable focus and hide tips and alerts, and F12 reloads the current page. Nothing is routed
 * until init registers the single instance with the toolkit.
 */
package eye.swing;

import com.jidesoft.docking.AutoHideContainer;

import eye.swing.menu.EqMenuBar;
import eye.swing.term.widget.ItemWrapper;
import eye.swing.term.widget.TermButton;
import eye.util.logging.Log;
import eye.util.swing.AbstractBalloonTip;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.filthy.GhostGlassPane;

// AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK + AWTEvent.FOCUS_EVENT_MASK
final class EyeGlobalEventListener extends MouseAdapter implements AWTEventListener {

	/**
	 * Set by init and kept so the registered listener stays referenced.
	 */
	private static EyeGlobalEventListener instance;

	/**
	 * Walks up from c until a PageView or GhostGlassPane, setting any explicit default cursor back
	 * to null so that component inherits its parent's cursor instead. Does nothing before S.root
	 * exists.
	 */
	public static void clearCursor(Component c) {
		if (S.root != null) {
			while (c != null && !(c instanceof PageView) && !(c instanceof GhostGlassPane)) {
				Cursor cur = c.getCursor();
				if (cur != null && cur.getType() == Cursor.DEFAULT_CURSOR) {
					c.setCursor(null);
				}
				c = c.getParent();
			}
		}
	}

	public static void init() {
		//this does have to be fast and responsive, since we fire at the time of keypresses and mousedowns, and so on
		long mask = AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK;
		if (Log.isConfig("focus")) {
			mask = mask + AWTEvent.FOCUS_EVENT_MASK;
		}
		instance = new EyeGlobalEventListener();
		Toolkit.getDefaultToolkit().addAWTEventListener(instance, mask);
	}

	/**
	 * Nonzero when any of the three mouse buttons is held, as during a drag.
	 */
	private final int buttonsDownMask = MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.BUTTON2_DOWN_MASK + MouseEvent.BUTTON3_DOWN_MASK;

	/**
	 * Chooses by where the click landed: a plain docked dock hides any autohide frame and becomes
	 * current; elsewhere in the main window the autohide frame is hidden unless c is the autohide
	 * container itself.
	 */
	public void checkForHideDialog(MouseEvent e, Component c) {


		EyeDock dock = EyeDock.getDockFor(c);
		if (dock != null) {
			if (!dock.isAutohideShowing() && !dock.isAutohide()) {
				S.docker.hideAutohideFrame();
				S.docker.current = dock;
			}

		} else if (isMain(c)) {
			if (c instanceof AutoHideContainer) {
				return;
			}
			if (S.docker != null)
				S.docker.hideAutohideFrame();
		} else if (c instanceof AutoHideContainer) {
			AutoHideContainer docker = (AutoHideContainer) c;
			// -1 means the point hits no tab item, so the open frame is hidden; a hit on an item
			// whose frame is already showing hides it and consumes the event so it goes no
			// further.
			int index = docker.getSelectedItemIndex(e.getPoint());
			if (index == -1) {

				S.docker.hideAutohideFrame();

			} else {
				if (docker.getItemForIndex(index).getComponent().isShowing()) {
					S.docker.hideAutohideFrame();
					e.consume();
				}

			}
		} else if (c instanceof EqMenuBar) {
			S.docker.hideAutohideFrame();
		}

	}

	@Override
	public void eventDispatched(AWTEvent e) {
		// Context menus are checked on both press and release, since the popup trigger differs by
		// platform.
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			mousePressed((MouseEvent) e);
			EyeGlobalEventListener.this.checkForContextMenu((MouseEvent) e);
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED) {
			EyeGlobalEventListener.this.checkForContextMenu((MouseEvent) e);
		} else if (e.getID() == MouseEvent.MOUSE_ENTERED) {
			mouseEntered((MouseEvent) e);
		}

		if (e.getID() == KeyEvent.KEY_PRESSED) {
			unlock();
			KeyEvent k = (KeyEvent) e;

			boolean main = true;
			if (e.getSource() instanceof Component && S.root != null) {
				Component c = (Component) e.getSource();
				main = isMain(c);
			}

			if (S.tip != null && main) {
				S.tip.hide();
			}
			if (S.docker == null) {
				return;
			}
			if (S.docker.alertPanel != null) {
				S.docker.alertPanel.hideAlert();
			}

			// F12 forces the current page view to reload.
			if (k.getKeyCode() == KeyEvent.VK_F12) {
				PageVodel page = Env.getPage();
				PageView view = (PageView) page.getWidget();
				view.reload(true);

			}

		} else if (e.getID() == MouseEvent.MOUSE_CLICKED) {
			mouseClicked((MouseEvent) e);
		} else if (e.getID() == FocusEvent.FOCUS_GAINED && Log.isConfig("focus")) {
			FocusEvent f = (FocusEvent) e;

			Log.config("focus tranfered " + f.getOppositeComponent() + "->" + f.getComponent(), "focus");
		}
	}

	/**
	 * True if an ancestor is the frame, root, tool bar or bar; false as soon as a balloon tip or
	 * dialog is met first, so clicks in those never count as main.
	 */
	public boolean isMain(Component component) {

		while (component instanceof Component) {
			if (component == S.frame || component == S.root || S.root.toolBar == component || S.root.bar == component) {
				return true;
			}
			if (component instanceof AbstractBalloonTip || component instanceof JDialog) {
				return false;
			}
			component = component.getParent();
		}
		return false;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		Log.fine("Mouse clicked", "control.flow");
		unlock();

		Component c = e.getComponent();
		if (isNotReady(c)) {
			return;
		}

		checkForHideDialog(e, c);

		if (e.getButton() == MouseEvent.BUTTON1 && S.lastFocused != null && S.isAllowFocus()) {

			S.lastFocused.checkLeftClick(e);

		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		Component c = e.getComponent();
		clearCursor(c);
		// we don't care if we enter while being pressed or released.

		if ((e.getModifiersEx() & buttonsDownMask) != 0) {
			return;
		}

		while (c instanceof JComponent) {

			if (c instanceof EyeDock) {
				S.docker.setMousedOver((EyeDock) c);
				return;
			}
			c = c.getParent();
		}

	}

	@Override
	public void mousePressed(MouseEvent e) {
		Component c = e.getComponent();
		if (isNotReady(c)) {
			return;
		}
		if (!isMain(c)) {
			return;
		}


		S.hideDialogs();
		if (S.tip != null && !S.tip.isAncestorOf(e.getComponent()) && !(e.getComponent() instanceof JTable)) {
			S.tip.hide();
		}

		checkForHideDialog(e, c);
	}

	/**
	 * Clicks inside the concierge tree are left alone, as are all events until the root and its
	 * tool bar exist.
	 */
	protected boolean isNotReady(Component component) {
		if (S.getConciergeTree() != null && S.getConciergeTree().isAncestorOf(component)) {
			return true;
		}
		return (S.root == null || S.root.toolBar == null);
	}

	/**
	 * Any key press or click turns focus changes back on; a pending update flag older than 10000
	 * ms is cleared so the UI cannot stay locked.
	 */
	protected void unlock() {
		S.setAllowFocus(true);
		if (S.root != null) {
			if (S.root.isPreparingUpdate()) {
				if (System.currentTimeMillis() - S.root.lastUpdateTime > 10000) {
					Log.warning("Emergency unlock of preparing update");
					S.root.setPreparingUpdate(false);
				}
			}
		}

	}

	private void checkForContextMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			Component c = e.getComponent();
			// Term buttons handle their own popups.
			if (c instanceof TermButton) {
				return;
			}
			if (c instanceof JComponent) {
				// The first ItemWrapper ancestor wins; its owner shows the menu and the search
				// stops.
				while (c != null) {
					if (c instanceof ItemWrapper) {
						((ItemWrapper) c).owner.showContextMenu();
						break;
					} else {
						c = c.getParent();
					}
				}
			}
		}

	}
}
