/*
 * A Swing label base class that shows one vodel and routes user input to the shared state in S
 * (hover, current editor, context menu). The constructor sets colours from the vodel's read-only
 * state, and only editable displays get focus and key listeners. A left click or Enter opens the
 * editor through S.setEditor. A popup trigger, or a click on a display that cannot be edited,
 * builds a context menu from getVodelActions. Arrow and Tab keys move focus to the neighbour
 * fields, which callers must fill in, and deferred steps go through LazyAction so they run later
 * on the event thread.
 */
package eye.swing;

import com.jidesoft.utils.ColorUtils;

import eye.swing.menu.EyePopupMenu;
import eye.swing.term.widget.BoxEditor;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.term.widget.SingleTermAction;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermButton;
import eye.swing.term.widget.TermView;
import eye.util.charactoristic.Focusable;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.term.RootTermVodel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** view that all displays extend from */
public abstract class JLabelDisplay<GVodel extends Vodel> extends JLabel implements VodelDisplay,
		Focusable, FocusListener, KeyListener, MouseListener, PopupMenuListener {
	public static boolean DEBUG_NAVIGATION = true;

	
	/**
	 * Fixed for the display's life; the constructor asserts it is normalized before it is
	 * assigned.
	 */
	public final GVodel vodel;

    /**
     * Keyboard neighbours used by goToNext; a null neighbour means the key moves nothing, except
     * on a TermButton, which hands the event to the active frame.
     */
    public JComponent left;
    public JComponent right;
    public JComponent up;
    public JComponent down;
    public JComponent next;
    public JComponent previous;

	/**
	 * Read-only vodels get the decorative colour, no focus and no key or focus listeners, so
	 * keyPressed and the focus callbacks only fire for editable displays; registering with
	 * ToolTipManager is what makes getToolTipText and createToolTip get used.
	 */
	public JLabelDisplay(GVodel vodel) {
		assert vodel.isNormalized() : vodel + " should be normalized before being added to the ui";
		this.vodel = vodel;
		setBorder(Styles.notSelectedBorder);
		addMouseListener(this);
		if (vodel.isReadOnly())
			setForeground(Colors.decorative);
		else
			setForeground(Colors.input);
		setHorizontalAlignment(CENTER);
		setHorizontalTextPosition(CENTER);
		setVerticalAlignment(CENTER);
		setVerticalTextPosition(CENTER);
		// only editable displays take focus and keys
		if (!vodel.isReadOnly()) {
			setFocusable(true);
			setRequestFocusEnabled(true);
			addFocusListener(this);
			addKeyListener(this);
		}
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	
	/** creates context menu, or null for read-only vodels */
	public EyePopupMenu createContextMenu() {
		
		if (vodel.isReadOnly())
			return null;
		// Widget styling lives in createContextMenuWidget and the entries in addActionsToMenu, so
		// either can be overridden on its own.
		EyePopupMenu result = createContextMenuWidget();
		addActionsToMenu(result);
		return result;
	}

	protected EyePopupMenu createContextMenuWidget() {
		EyePopupMenu menu = new EyePopupMenu();
		// With this display as listener, opening, closing or cancelling the menu clears S.context.
		menu.addPopupMenuListener(this);
		menu.setBackground(Color.white);
		menu.setOpaque(true);
		return menu;
	}

	public JToolTip createToolTip() {
		JMultiLineToolTip toolTip = new JMultiLineToolTip();
		// The tooltip tint comes from the label's foreground, so read-only and editable displays
		// get different tooltip backgrounds.
		toolTip.setBackground(ColorUtils.getDerivedColor(getForeground(), .95f));
		return toolTip;
	}

	/**
	 * editor used to change the vodel of this display.
	 */
	@Override
	public abstract ViewEditor getEditor();
	


	/**
	 * Walks up the parent chain and returns the first EyeDock found, or null once the top is
	 * reached without one.
	 */
	public EyeDock getEyeDock() {
		JComponent parent = (JComponent) getParent();
		while (parent != null) {
			if (parent instanceof EyeDock)
				return (EyeDock) parent;
			parent = (JComponent) parent.getParent();
		}
		return null;
	}

	@Override
	public String getToolTipText() {
		// vodel is null only before this class's constructor assigns it, as in overridden methods
		// reached from the JLabel superclass constructor.
		if (vodel == null)
			return "";
		return vodel.getToolTip();
	}

	@Override
	public GVodel getVodel() {
		return vodel;
	}

	/**
	 * With no actions the context menu holds only the separator added by addActionsToMenu.
	 */
	public List<ViewAction> getVodelActions() {
		return ListUtil.EMPTY_LIST;
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (Log.isFine("focus"))
			Log.fine(this+" focus gained " + S.isAllowFocus(), "focus");
		S.setHover(this);
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (Log.isFine("focus"))
			Log.fine(this+" focus lost " + S.isAllowFocus()+" to "+e.getOppositeComponent(), "focus");
		// Hover is cleared only if this display still holds it, so losing focus does not wipe a
		// hover that has already moved to another display.
		if (S.isAllowFocus() && S.hovered == this)
			S.setHover(null);
	}


	@Override
	public Cursor getCursor() {
		// Hand cursor only for a live, editable vodel; a missing or killed vodel gets the default
		// cursor.
		if (vodel != null && !vodel.killed) {
			if (vodel.isReadOnly() == false)
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			else
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		} else
			return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}


	/**
	 * Hook called by mouseReleased on a control-click.
	 */
	protected void doControlClick() {
		// default is to not do anything
	}


	@Override
	public final void keyPressed(KeyEvent e) {
		// All key handling is skipped while S disallows focus.
		if (!S.isAllowFocus())
			return;
		assert vodel.getParent() != null : vodel + " should have a parent";
		
		// Navigation runs first; goToNext consumes arrows and Tab, so those keys never start
		// editing.
		goToNext(e);
		if (e.isConsumed())
			return;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			showEditor();
			return;

		default:
			// Only plain keys go on: any modifier, action key or earlier consumption ends handling
			// here.
			if (e.getModifiers() != 0 || e.getModifiersEx() != 0
					|| e.isActionKey() || e.isConsumed())
				return;
			if (Character.isAlphabetic(e.getKeyChar())) {
				if (!e.isMetaDown() && !e.isActionKey()
						&& !vodel.isReadOnly() && !(vodel.getParent() instanceof RootTermVodel)) {
					// An alphabetic key on an editable vodel whose parent is not the root starts
					// editing. The label shows the key text, the editor opens, and the LazyAction
					// later puts the lowercase text into the BoxEditor field once it exists;
					// pressing A shows "A" and the field gets "a".
					setText(KeyEvent.getKeyText(e.getKeyCode()));
					showEditor();
					new LazyAction() {

						@Override
						public void run() {
							if (getEditor() instanceof BoxEditor) {
								((JTextField) ((BoxEditor) getEditor()).input)
										.setText(KeyEvent.getKeyText(e.getKeyCode())
												.toLowerCase());
							}
						}
					};
				}
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
	}

	/**
	 * Each action is configured for popup before the checks. A SingleTermAction that declines is
	 * skipped, and so is any action with a parentAction, which belongs under that action.
	 */
	protected void addActionsToMenu(EyePopupMenu menu) {		
		menu.addSeparator();
		
		for (ViewAction a: getVodelActions()) {
			a.configureForPopup();
			if (a instanceof SingleTermAction && !((SingleTermAction)a).shouldShowInMenu())
				continue;
			if (a.parentAction != null) { // should be inside super-action
				continue;
			}
			menu.add(a);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Hover is set only for an editable vodel while focus is allowed; in every other case the
		// shared hover is cleared.
		if (S.isAllowFocus() &&
			vodel != null && !vodel.isReadOnly()) {
			S.setHover(this);
			
					
		} else
			S.setHover(null);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		S.setHover(null);		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The popup trigger is checked on both press and release because platforms report it on
		// different events.
		if (e.isPopupTrigger() && !e.isConsumed())
			showContextMenu();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Release order: consumed events are ignored, then popup trigger, then control-click, then
		// a plain button-1 click. That click allows focus and flags the editor to show its context
		// menu, and falls back to the context menu when showEditor returns false.
		if (e.isConsumed())
			return;
		if (e.isPopupTrigger())
			showContextMenu();
		else if (e.isControlDown())
			doControlClick();
		else
			// click
			if ((InputEvent.BUTTON1_MASK & e.getModifiers()) == InputEvent.BUTTON1_MASK) {
			S.setAllowFocus(true);
			this.getEditor().showContextMenu = true;
			if (!showEditor()) {
				showContextMenu();
				}
		}

	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		// All three popup callbacks clear S.context the same way.
		S.context = null;
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		S.context = null;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		S.context = null;
	}

	@Override
	public final void requestFocus() {
		// A dead vodel only logs and takes no focus at all.
		if (!vodel.isLive()) {
				Log.info(vodel+" is dead and yet being requested to focus");
			return;
		}
		assert vodel.getParent() != null;
		if (Log.isConfig("focus"))
			Log.config("request focus: " + this + " is focusable "
					+ isFocusable(), "focus");
		// For field vodels a deferred step runs later on the event thread: read-only ones take
		// plain focus, editable ones become S's editor. The immediate super.requestFocus still
		// runs in both cases.
		if (vodel instanceof FieldVodel) {
			new LazyAction() {
				@Override
				public void run() {
					if (vodel.isReadOnly())
						JLabelDisplay.super.requestFocus();
					else
						S.setEditor(JLabelDisplay.this);
				}
			};
		}
		super.requestFocus();
		
	}
	
	/**
	 * Returns false for read-only vodels; mouseReleased uses that to fall back to the context
	 * menu.
	 */
	public boolean showEditor() {
		if (!vodel.isReadOnly()) {
			S.setEditor(JLabelDisplay.this);
			return true;
		} else
			return false;
	}


	@Override
	public final void showContextMenu() {
		// If another display was the last one, its editor must close first; if S refuses, nothing
		// opens. Otherwise the menu is retried through LazyAction(this), which runs only if the
		// page hash is unchanged and this label is still showing.
		if (S.getLastDisplay() != null && S.getLastDisplay() != this) {
			if (!S.setEditor(null))
				return;
			new LazyAction(this) {
				@Override
				public void run() {
					showContextMenu();
				}
			};
			return;
		}
		
		// A term widget is highlighted and focused before its menu appears.
		if (getVodel().getWidget() instanceof TermView) {
			T.setHighlight((TermView) getVodel().getWidget());
			requestFocus();
		}
		
		// A null menu, as for a read-only vodel, shows nothing.
		S.resetContextMenu();
		EyePopupMenu menu = createContextMenu();
		if (menu == null)
			return;
		 // The menu opens just below this label, at offsets relative to this label.
		 menu.show(this, 0, getHeight());
	}


	/**
	 * The label text stands for this display in the log messages above.
	 */
	public String toString() {
		return getText();
	}

	/** offered actions of this control to move around controls */
	public final void goToNext(KeyEvent e) {
		// With Alt or Shift held the event is left unconsumed.
		if (e.isAltDown() || e.isShiftDown())
			return;
		JComponent move;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			move = up;
			break;
		case KeyEvent.VK_LEFT:
			move = left;
			break;
		case KeyEvent.VK_RIGHT:
			move = right;
			break;
		case KeyEvent.VK_DOWN:
			move = down;
			break;
		case KeyEvent.VK_TAB:
			if (e.isShiftDown())
				move = previous;
			else
				move = next;
			break;

		default:
			return;
		}

		// Any of the five navigation keys is consumed even with no neighbour, so keyPressed stops
		// after goToNext.
		e.consume();
		// Hover and the context menu are reset before focus moves so nothing stale stays on the
		// old display.
		if (move != null) {
			S.setHover(null);
			S.resetContextMenu();
			move.requestFocus();
		} else if (this instanceof TermButton) {
			// we are in root and wrapping around
			S.docker.getActiveFrame().goTo(e);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Anti-aliasing is set before super paints, so the label text is drawn smoothed.
		SwingRenderingService.antiAlias(g);
		super.paintComponent(g);
	}
	
	
}
