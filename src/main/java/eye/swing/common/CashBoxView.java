package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.common.CashBoxVodel;

/**
 * An amount of money, shown in the currency format and edited in a text box.
 */
public class CashBoxView extends FieldView<CashBoxVodel> {

	@Override
	protected ViewEditor getEditor() {
		// The amount is edited with the shared number editor from S.
		return S.getNumberEditor();
	}
}
