/*
 * Holds the Swing UI's global state in static fields: the root page view, docker and frame, the
 * open context menu and balloon tip, the hovered label, registered dialogs, and the input that
 * currently owns editing focus. Shared editors are created lazily on first request and then
 * reused. resetConstants drops most of them along with the screen references. Editing focus moves
 * through setEditor, which uses the allowFocus flag as a guard. The previous input must finish
 * before a new editor's display is attached, and focus requests made while that is under way are
 * refused.
 */
package eye.swing;

import eye.swing.common.ComboEditor;
import eye.swing.common.HtmlEditor;
import eye.swing.common.HtmlPopupEditor;
import eye.swing.common.SimpleDateEditor;
import eye.swing.common.StringEditor;
import eye.swing.common.TextAreaEditor;
import eye.swing.common.TextNumberEditor;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.menu.EyePopupMenu;
import eye.swing.pick.UpdateTimer;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.Vodel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * Centralizes some stateful or commonly shared components or data.
 * These would include inter-component widgets, such as Editors, and
 * information related to the Page state on which the entire Screen is based.
 */
@SuppressWarnings("unchecked")
public class S {
	/**
	 * Each editor field stays null until its getter first runs. resetConstants nulls most of them,
	 * so the next getter call builds a fresh instance.
	 */
	private static SimpleDateEditor dateEditor;
	private static StringEditor stringEditor;
	private static TextNumberEditor numberEditor;
	private static ViewEditor
			textAreaEditor, htmlEditor, htmlInlineEditor, fxEditor, comboEditor;
	/**
	 * Input that currently owns editing focus. getLastEditor, getLastDisplay and getLastVodel only
	 * see it when it is an AbstractViewEditor.
	 */
	public static EyeInput lastFocused;
	/**
	 * Starts false as a static default. setEditor refuses to move focus while it is false, which
	 * blocks nested focus changes started while an editor is finishing.
	 */
	private static boolean allowFocus;
	public static PageView root;
	public static Docker docker;
	public static DockerFrame frame;
	public static EyePopupMenu context; // pop-up context menu
	public static EyeBalloonTip tip; // spot-assist pop-up
	public static UpdateTimer updateTimer;
	public static JLabel hovered;
	/**
	 * Keyed by each dialog's hashCode, so a dialog is registered once however often addDialog runs
	 * with it.
	 */
	private static HashMap<Integer, EyeDialog> dialogs = new HashMap<>();
	private static final boolean USE_FX_EDITOR = false;

	public static void addDialog(EyeDialog m) {
		dialogs.put(m.hashCode(), m);
	}

	/**
	 * Focus on the given editor when alt +letter pressed.
	 */
	public static void addFocusShortcut(char c, final JComponent comp) {
		// The char widens to int, so the key-code overload of getKeyStroke is used. Uppercase
		// letters match their VK_ codes, e.g. 'F' is 70, which is VK_F. WHEN_IN_FOCUSED_WINDOW
		// makes Alt+key work from anywhere in the component's window.
		comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(c, KeyEvent.ALT_DOWN_MASK),
						"focusShortcut");
		// Each component binds the shared action name in its own action map, so the name does not
		// clash between components.
		comp.getActionMap().put("focusShortcut", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				comp.requestFocus();
			}
		});
	}

	public static void cleanupEditor() {
		if (lastFocused != null) {
			lastFocused.cancel();
		}
	}

	public static void clearFocus() {
		Log.config("Cleared focus", "focus");
		// Hides any open context menu before dropping focus, and re-enables focus so the next
		// setEditor call can proceed.
		resetContextMenu();
		lastFocused = null;
		setAllowFocus(true);
	}

	public static void closeTip() {
		if (tip != null) {
			tip.hide();
		}
	}

	public static ViewEditor getComboEditor() {
		if (comboEditor == null) {
			comboEditor = new ComboEditor();
		}
		return comboEditor;
	}

	public static ControlTreeView getConciergeTree() {
		if (root != null && root.concierge != null) {
			return root.concierge.controlTree;
		} else {
			return null;
		}
	}

	public static SimpleDateEditor getDateEditor() {
		if (dateEditor == null) {
			dateEditor = new SimpleDateEditor();
		}
		return dateEditor;
	}

	public static ViewEditor getHtmlEditor() {
		if (htmlEditor == null) { // lazy create
			htmlEditor = new HtmlPopupEditor();
		}
		return htmlEditor;
	}

	public static ViewEditor getHtmlInlineEditor() {
		if (htmlInlineEditor == null) { // lazy create
			htmlInlineEditor = new HtmlEditor();
		}
		return htmlInlineEditor;
	}

	public static <GDisplay extends JComponent & VodelDisplay> GDisplay getLastDisplay() {
		AbstractViewEditor editor = getLastEditor();
		// The cast is unchecked. The caller's chosen GDisplay is only checked where the result is
		// assigned, so a mismatch shows up there as a ClassCastException.
		return editor == null ? null : (GDisplay) editor.getDisplay();
	}

	public static AbstractViewEditor getLastEditor() {
		if (lastFocused instanceof AbstractViewEditor) {
			return (AbstractViewEditor) lastFocused;
		} else {
			return null;
		}
	}

	public static Vodel getLastVodel() {
		AbstractViewEditor editor = getLastEditor();
		return editor == null ? null : editor.vodel;
	}

	public static TextNumberEditor getNumberEditor() {
		if (numberEditor == null) {
			numberEditor = new TextNumberEditor();
		}
		return numberEditor;
	}

	public static StringEditor getStringEditor() {
		if (stringEditor == null) {
			stringEditor = new StringEditor();
		}
		return stringEditor;
	}

	public static ViewEditor getTextAreaEditor() {
		if (textAreaEditor == null) {
			textAreaEditor = new TextAreaEditor();
		}
		return textAreaEditor;
	}

	public static void hideDialogs() {
		// Iterates a copy, so a callCancel that removes its dialog from the map does not disturb
		// the loop.
		for (EyeDialog d : new ArrayList<>(dialogs.values())) {
			if (d.isShowing()) {
				d.callCancel();
			}
		}
	}

	public static boolean isAllowFocus() {
		return allowFocus;
	}

	public static boolean isFinishing() {
		return lastFocused != null && lastFocused.isFinishing();
	}

	public static boolean isWaiting() {
		if (root == null) {
			return false;
		} else {
			return root.waiting;
		}
	}

	public static void refresh() {
		// Requires root to be set. Layout, revalidation and repaint run in that order on the whole
		// page.
		root.doLayout();
		root.revalidate();
		root.repaint();
	}

	public static void removeDialog(EyeDialog m) {
		// The two-argument remove only drops the entry if it still maps to this dialog.
		dialogs.remove(m.hashCode(), m);
	}

	public static void resetConstants() {
		docker = null;
		root = null;
		setAllowFocus(true);
		lastFocused = null;
		stringEditor = null;
		textAreaEditor = null;
		numberEditor = null;
		comboEditor = null;
		dateEditor = null;
		htmlEditor = null;
		context = null;
		tip = null;
		hovered = null;
		// An existing timer is stopped and kept; a new one is only created when none exists yet.
		if (updateTimer != null) {
			updateTimer.stop();
		} else {
			updateTimer = new UpdateTimer();
		}
	}

	public static void resetContextMenu() {
		if (context != null) {
			context.setVisible(false);
			context = null;
		}
	}

	public static void setAllowFocus(boolean allowFocus) {
		if (allowFocus != S.allowFocus) {
			Log.config("Allow focus set to " + allowFocus, "focus");
			S.allowFocus = allowFocus;
		}
	}

	/**
	 * Moves the editing focus to the given display without forcing the
	 * current editor to finish.
	 */
	public static boolean setEditor(VodelDisplay display) {
		return setEditor(display, false);
	}

	public static boolean setEditor(VodelDisplay display, boolean forced) {
		try {
			if (Log.isConfig("focus")) {
				Log.config("set Editor " + display + " forced:" + forced
						+ " current:" + getLastDisplay(), "focus");
			}
			resetContextMenu();
			// Asking for the current display again succeeds without finishing or re-binding the
			// editor.
			if (display == getLastDisplay()) { // reiterating the same display
				return true;
			}
			// must let last finish first
			if (isAllowFocus()) {
				// Focus is locked while the previous input finishes, so a focus request triggered
				// from inside finish is refused rather than recursing.
				setAllowFocus(false);
				if (lastFocused != null && !lastFocused.finish(forced)) {
					Log.config("Focus on " + display
							+ "failed as last focused did not finish:"
							+ lastFocused, "focus");
					setAllowFocus(true);
					return false;
				}
				// only then clear the focus
				clearFocus();
				// A null display just finishes and clears the current input, leaving focus
				// allowed. setFocus uses this with forced set to true.
				if (display == null) {
					return true;
				}
				// On success allowFocus is left false, so further setEditor calls are refused
				// until clearFocus or setAllowFocus(true) runs.
				setAllowFocus(false);
				JComponent disp = ((JComponent) display);
				// A display that is not on screen is replaced by the component its getCurrent
				// returns before its editor is bound.
				if (!disp.isShowing()) {
					if (display.getCurrent() == null) {
						assert display.getCurrent() != null : display
								+ " unexpectedly disapeared";
						return false;
					}
					display = display.getCurrent();
				}
				// The display's editor becomes the focused input and is attached to this display
				// component.
				lastFocused = display.getEditor();
				display.getEditor().setDisplay((JComponent) display);
				return true;
			} else {
				// no recursing into the editors
				Log.config("forbidden to focus on" + display, "focus");
				return false;
			}
		} catch (Throwable e) {
			// Restores allowFocus so a failure part way through does not leave focus locked, then
			// rethrows the error wrapped.
			setAllowFocus(true);
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Clears the current editor and marks the given input as focused.
	 */
	public static void setFocus(EyeInput editor) {
		// Forces the current input to finish and clears focus. The given input is recorded even
		// when that call returns false.
		setEditor(null, true);
		lastFocused = editor;
	}

	public static void setHover(JLabel aHovered) {
		if (hovered == aHovered) {
			return;
		}
		// The previous label's underline is only removed while that label is still in a container.
		if (hovered != null && hovered.getParent() != null) {
			hovered.setFont(Styles.Fonts.removeUnderline(hovered.getFont()));
		}
		hovered = aHovered;
		if (aHovered != null) {
			aHovered.setFont(Styles.Fonts.addUnderline(aHovered.getFont()));
		}
	}

	/**
	 * Common to inputs that allow inline editing
	 *
	 */
	public interface EyeInput {

		public void cancel();

		public void checkLeftClick(MouseEvent e);

		public boolean finish(boolean forced);

		public boolean isDirty();

		public boolean isFinishing();

	}

}
