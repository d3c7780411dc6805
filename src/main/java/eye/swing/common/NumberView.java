package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.FieldVodel;

/**
 * A number field (the type "Number" of int and double vodels), edited in a text box.
 */
public class NumberView extends FieldView<FieldVodel> {

	/**
	 * Int and double vodels share this one number editor.
	 */
	@Override
	protected ViewEditor getEditor() {
		return S.getNumberEditor();
	}
}
