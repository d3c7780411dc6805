package eye.swing.common;

import eye.swing.FieldEditor;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.CashBoxVodel;
import eye.vodel.common.IntVodel;
import eye.vodel.term.UserParseException;

import javax.swing.JTextField;

/**
 * Edits a number field in a text box: whole numbers for int fields, amounts of money for cash
 * fields (the currency sign may be left out), decimals otherwise (a trailing percent sign is
 * allowed). Emptying the box clears the value; text that is not a number keeps the editor open.
 */
public class TextNumberEditor extends FieldEditor<FieldVodel, JTextField> {

	String beginValue;

	public TextNumberEditor() {
		super(new JTextField());
		input.setHorizontalAlignment(JTextField.RIGHT);
	}

	@Override
	protected void configureInput() {
		beginValue = vodel.formatValueForEdit();
		input.setText(beginValue);
		input.selectAll();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doFinish() {
		// Trimmed before comparing, so spaces added around unchanged text change nothing.
		String text = input.getText().trim();
		if (ObjectUtil.equals(text, beginValue)) {
			return;
		}
		Number number = null;
		if (!StringUtil.isEmpty(text)) {
			try {
				if (vodel instanceof CashBoxVodel) {
					number = NumberUtil.parseCash(text);
				} else if (vodel instanceof IntVodel) {
					number = NumberUtil.parseInt(text);
				} else {
					// Every % sign is dropped, so 5% is read as the text 5.
					number = NumberUtil.parseDouble(text.replace("%", "").trim());
				}
			} catch (RuntimeException e) {
				// Any parse failure becomes a UserParseException naming the text as typed.
				throw new UserParseException("'" + text + "' is not a number", e);
			}
		}
		// Empty text sets null.
		vodel.setValue(number, true);
	}
}
