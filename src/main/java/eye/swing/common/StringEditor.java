package eye.swing.common;

import eye.swing.FieldEditor;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;

import javax.swing.JTextField;

/**
 * Edits a text field in a text box. Emptying the box clears the value.
 */
public class StringEditor extends FieldEditor<FieldVodel<String>, JTextField> {

	/**
	 * The text as formatted for editing when editing begins.
	 */
	String beginValue;

	public StringEditor() {
		super(new JTextField());
	}

	@Override
	protected void configureInput() {
		beginValue = vodel.formatValueForEdit();
		input.setText(beginValue);
		// Selected so typing replaces the old text.
		input.selectAll();
	}

	@Override
	protected void doFinish() {
		String newValue = input.getText();
		// An untouched box keeps the exact value.
		if (!ObjectUtil.equals(newValue, beginValue)) {
			// An emptied box sets null, never an empty string.
			vodel.setValue(StringUtil.isEmpty(newValue) ? null : newValue, true);
		}
	}
}
