package eye.swing.term.widget;

import eye.util.StringUtil;
import eye.vodel.term.ValueTermVodel;

/**
 * Edits the value of a value term as text: a number, a date, a property or variable name, or a
 * whole expression, with suggestions as the user types.
 */
public class ValueTermEditor extends BoxEditor<ValueTermVodel> {

	@Override
	public void doCleanup() {
		super.doCleanup();
	}

	@Override
	protected void doFinish() {
		String text = input.getText().trim();
		if (text.equals(originalText == null ? "" : originalText.trim())) {
			return;
		}
		TermView view = (TermView) vodel.getWidget();
		view.callSetValue(StringUtil.isEmpty(text) ? null : text);
	}

	@Override
	protected String getEditText() {
		return vodel.getValueToEdit();
	}
}
