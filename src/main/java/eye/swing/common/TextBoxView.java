package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.FieldVodel;

/**
 * A single line of text, edited in a text box.
 */
public class TextBoxView extends FieldView<FieldVodel<String>> {

	@Override
	protected ViewEditor getEditor() {
		return S.getStringEditor();
	}
}
