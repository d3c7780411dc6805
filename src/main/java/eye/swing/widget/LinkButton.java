/*
 * Draws a non-focusable, hand-cursor button in hyperlink style whose clicks run a replaceable
 * Runnable; the listener reads the field at click time, so setRunnable applies from the next
 * click.
 */
package eye.swing.widget;

import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;

import eye.service.ServiceEnv;
import eye.swing.Colors;
import eye.swing.Styles;

import java.awt.Cursor;

/** a button drawn as a hyperlink; clicking it runs its runnable */
public class LinkButton extends JideButton {

	private Runnable runnable;

	public LinkButton(String text) {
		this(text, null);
	}

	public LinkButton(String text, Runnable runnable) {
		super(text);
		this.runnable = runnable;
		setButtonStyle(ButtonStyle.HYPERLINK_STYLE);
		setForeground(Colors.hyperlink);
		setFont(Styles.Fonts.hyperlink);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setFocusable(false);
		addActionListener(e -> {
			// A null runnable, which the one-argument constructor sets, makes a click do nothing.
			if (this.runnable != null) {
				try {
					this.runnable.run();
				} catch (Throwable t) {
					// Any Throwable, Errors included, goes to ServiceEnv.report instead of
					// escaping the action listener.
					ServiceEnv.report(t);
				}
			}
		});
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}
}
