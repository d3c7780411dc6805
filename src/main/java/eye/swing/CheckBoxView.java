package eye.swing;

import eye.vodel.common.CheckBoxVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;

/** shows a yes/no vodel as a check box; ticking it sets the vodel as a user change */
public class CheckBoxView extends AbstractView<CheckBoxVodel> implements
		ValueChangeEvent.ValueChangeHandler {

	private JCheckBox box;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		Colors.makeTransparent(this);
		box = new JCheckBox(vodel.getLabel());
		box.setOpaque(false);
		box.setFont(Styles.Fonts.fieldLabel);
		box.setToolTipText(vodel.getToolTip());
		box.setSelected(vodel.isTrue());
		// A read-only vodel shows a disabled box.
		box.setEnabled(!vodel.isReadOnly());
		// ActionListener fires only for clicks, so each click is passed to the vodel as a user
		// change.
		box.addActionListener(e -> vodel.setValue(box.isSelected(), true));
		add(box, BorderLayout.CENTER);
	}

	@Override
	public void onVodelChange(ValueChangeEvent event) {
		// setSelected does not fire ActionListener, so echoing the vodel here does not loop back
		// into setValue.
		box.setSelected(vodel.isTrue());
	}
}
