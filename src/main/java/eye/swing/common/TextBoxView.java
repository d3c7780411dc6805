package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;

/**
 * A single line of text, edited in a text box.
 */
public class TextBoxView extends FieldView<FieldVodel<String>> {

	@Override
	public void onVodelChange(ValueChangeEvent ev) {
		// super puts the new text in first; the blank below then overwrites an empty one.
		super.onVodelChange(ev);
		// an empty box shows a blank line, so it has the height of a filled one
		if (StringUtil.isEmpty(vodel.formatValue()))
			getDisplay().setText(" ");
	}

	@Override
	protected ViewEditor getEditor() {
		// Only the editor and the blank line differ from a plain field view.
		return S.getStringEditor();
	}
}
