package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.common.DateBoxVodel;

/**
 * A date, edited in a text box.
 */
public class DateBoxView extends FieldView<DateBoxVodel> {

	/**
	 * Only the editor differs from a plain field view.
	 */
	@Override
	protected ViewEditor getEditor() {
		return S.getDateEditor();
	}
}
