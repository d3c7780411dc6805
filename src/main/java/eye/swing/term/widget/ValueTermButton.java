package eye.swing.term.widget;

import eye.swing.Colors;
import eye.swing.Styles;
import eye.swing.ViewAction;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.util.StringUtil;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.List;

/**
 * Shows the value of a value term: a number, a date, a property or a reference to a variable. An
 * empty value shows its slot, to be filled in.
 */
public class ValueTermButton extends TermButton {

	public ValueTermButton(ValueTermVodel vodel) {
		super(vodel.getFormattedValue(), vodel);
		setTransferHandler(new TermTransferHandler(this, vodel));
		setFont(Styles.Fonts.editorNumOrProp);
		setText(vodel.getFormattedValue());
	}

	@Override
	public VodelDisplay getCurrent() {
		return ((TermView) vodel.getWidget()).value;
	}

	@Override
	public ViewEditor getEditor() {
		return T.getValueBox();
	}

	@Override
	public boolean isInput() {
		return true;
	}

	/** an empty value shows a placeholder; a variable is shown in the variable color */
	@Override
	public void setText(String text) {
		if (vodel == null) {
			super.setText(text);
			return;
		}
		Object value = vodel.getValue();
		if (value == null || StringUtil.isEmpty(text)) {
			super.setText("  ?  ");
			setForeground(Colors.decorative);
		} else {
			super.setText(text);
			setForeground(value instanceof TermVodel ? Colors.editorVarRef : Colors.getValueColor(value));
		}
	}

	@Override
	protected void addActions(List<ViewAction> actions) {
		actions.add(new TermAction.InsertPropAction());
		actions.add(new TermAction.InsertOpAction());
	}
}
