package eye.swing.common;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.popup.JidePopup;

import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.JEditorDisplay;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.ViewEditor;
import eye.util.ObjectUtil;
import eye.vodel.FieldVodel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Edits an html field as formatted text in a popup below its display, with Done and Cancel
 * buttons.
 */
public class HtmlPopupEditor extends ViewEditor<FieldVodel<String>, JEditorDisplay> {

	private final JEditorPane pane;
	private final JidePopup popup;
	/** the text as the pane gives it back when editing begins, to tell whether it changed */
	private String beginValue;

	public HtmlPopupEditor() {
		super(new BorderLayout());
		pane = new JEditorPane("text/html", "");
		pane.setFont(Styles.Fonts.textBlock);
		add(new JScrollPane(pane), BorderLayout.CENTER);
		ButtonPanel buttons = new ButtonPanel();
		buttons.addButton(new EyeButton("Done") {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish();
			}
		}, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttons.addButton(new EyeButton("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		}, ButtonPanel.CANCEL_BUTTON);
		add(buttons, BorderLayout.SOUTH);
		// 500 by 300 before scaling by Sizes.scale.
		setPreferredSize(new Dimension(Sizes.scale(500), Sizes.scale(300)));

		popup = new JidePopup();
		popup.setMovable(true);
		popup.setResizable(true);
		// it closes when editing ends, not on a click elsewhere
		popup.setTransient(false);
		popup.setBackground(Colors.controlBody);
		popup.setContentPane(this);
	}

	@Override
	public void requestFocus() {
		pane.requestFocusInWindow();
	}

	@Override
	protected void doBegin() {
		String value = vodel.getValue();
		pane.setText(value == null ? "" : value);
		// Read back from the pane, which reformats html; otherwise an untouched edit would count
		// as a change.
		beginValue = pane.getText();
		// The popup is anchored to the display being edited, set afresh on each begin.
		popup.setOwner(display);
		popup.setDefaultFocusComponent(pane);
		popup.showPopup(display);
		// Focus is asked after the popup shows, since a pane not yet on screen cannot take focus.
		requestFocus();
	}

	@Override
	protected void doCleanup() {
		// Cleanup may run after the popup is already closed; only a visible popup is hidden.
		if (popup.isPopupVisible()) {
			popup.hidePopup();
		}
	}

	@Override
	protected void doFinish() {
		String newValue = pane.getText();
		// Done with the text untouched leaves the value as it was.
		if (!ObjectUtil.equals(newValue, beginValue)) {
			vodel.setValue(newValue, true);
		}
	}
}
