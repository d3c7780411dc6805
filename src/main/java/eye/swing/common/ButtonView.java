/*
 * Builds the button when the view is displayed, reading the vodel's label, tool tip and read-only
 * state once at that time.
 */
package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.Styles;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.event.ClickVodelEvent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

/**
 * Shows a button vodel as a button; a click fires a ClickVodelEvent on the vodel.
 */
public class ButtonView extends AbstractView<ButtonVodel> {

	public EyeButton button;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		Colors.makeTransparent(this);
		button = new EyeButton(vodel.getLabel(), vodel.getToolTip()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// EyeButton calls this on each click and reports any Throwable instead of letting
				// it into the event thread.
				new ClickVodelEvent().fireOn(vodel);
			}
		};
		button.setFont(Styles.Fonts.sectionInput);
		// A read-only vodel gets a disabled button, which fires no click events.
		button.setEnabled(!vodel.isReadOnly());
		add(button.asRaised(), BorderLayout.CENTER);
	}
}
