package eye.swing.common;

import eye.swing.FieldEditor;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;

import javax.swing.JTextArea;

/**
 * Edits the raw text of a text field in a text area of several lines, in place of its display.
 */
public class TextAreaEditor extends FieldEditor<FieldVodel<String>, JTextArea> {

	/**
	 * The text as formatted for editing when editing begins.
	 */
	String beginValue;

	public TextAreaEditor() {
		// Preferred size of 4 rows by 40 columns; lines wrap at word ends.
		super(new JTextArea(4, 40));
		input.setLineWrap(true);
		input.setWrapStyleWord(true);
	}

	@Override
	protected void configureInput() {
		beginValue = vodel.formatValueForEdit();
		input.setText(beginValue);
		input.selectAll();
	}

	@Override
	protected void doFinish() {
		String newValue = input.getText();
		// Untouched text leaves the value exactly as it was.
		if (!ObjectUtil.equals(newValue, beginValue)) {
			// An emptied area sets null, never an empty string.
			vodel.setValue(StringUtil.isEmpty(newValue) ? null : newValue, true);
		}
	}
}
