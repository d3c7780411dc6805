package eye.swing.common;

import eye.swing.FieldEditor;
import eye.util.ObjectUtil;
import eye.vodel.FieldVodel;

import javax.swing.JEditorPane;

/**
 * Edits an html field as formatted text, in place of its display.
 */
public class HtmlEditor extends FieldEditor<FieldVodel<String>, JEditorPane> {

	/** the text as the pane gives it back when editing begins, to tell whether it changed */
	String beginValue;

	public HtmlEditor() {
		super(new JEditorPane("text/html", ""));
	}

	@Override
	protected void configureInput() {
		String value = vodel.getValue();
		// A null value edits as empty text.
		input.setText(value == null ? "" : value);
		// The pane reformats html, so the text is read back here. Comparing against the vodel's
		// raw text would count every finish as a change.
		beginValue = input.getText();
	}

	@Override
	protected void doFinish() {
		String newValue = input.getText();
		if (!ObjectUtil.equals(newValue, beginValue)) {
			vodel.setValue(newValue, true);
		}
	}
}
