package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.JEditorDisplay;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.vodel.common.TextAreaVodel;

/**
 * Several lines of text or html, shown as a formatted text block. A click opens the html editor
 * the display hands out.
 */
public class TextAreaView extends FieldView<TextAreaVodel> {

	@Override
	protected VodelDisplay createDisplay() {
		// A formatted text block in place of the default single-line display.
		return new JEditorDisplay<TextAreaVodel>(vodel) {
		};
	}

	@Override
	protected ViewEditor getEditor() {
		// The editor comes from S, not from the display.
		return S.getTextAreaEditor();
	}
}
