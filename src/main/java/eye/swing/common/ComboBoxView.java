package eye.swing.common;

import eye.page.stock.AccountSummaryVodel;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.util.NamedObject;
import eye.util.StringUtil;
import eye.vodel.event.ValueChangeEvent;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

/**
 * A choice among named items, shown as a combo box; picking an item sets the vodel as a user
 * change. With nothing chosen yet, the first item is chosen.
 */
public class ComboBoxView extends AbstractView<AccountSummaryVodel.ComboBoxVodel> implements
		ValueChangeEvent.ValueChangeHandler {

	public JComboBox<NamedObject> combo;

	/** set while the box follows the vodel, so that change is not sent back to it */
	private boolean updating;

	@Override
	public void display() {
		setLayout(new MigLayout());
		Colors.makeTransparent(this);
		if (StringUtil.hasContent(vodel.getLabel())) {
			JLabel label = new JLabel(vodel.getLabel());
			label.setFont(Styles.Fonts.fieldLabel);
			add(label);
		}
		DefaultComboBoxModel<NamedObject> items = new DefaultComboBoxModel<NamedObject>();
		for (NamedObject item : vodel.getSource()) {
			items.addElement(item);
		}
		combo = new JComboBox<NamedObject>(items);
		combo.setFont(Styles.Fonts.input);
		combo.setToolTipText(vodel.getToolTip());
		combo.setEnabled(!vodel.isReadOnly());
		combo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Items show their label; any other value keeps the default text.
				if (value instanceof NamedObject) {
					setText(((NamedObject) value).getLabel());
				}
				return this;
			}
		});
		// A default pick is not a user change, so it is set with false. An empty source leaves the
		// value null.
		if (vodel.getValue() == null && items.getSize() > 0) {
			vodel.setValue(items.getElementAt(0), false);
		}
		showValue();
		// Added after the first selection is shown, so building the box raises no user change.
		combo.addActionListener(e -> {
			if (!updating) {
				vodel.setValue((NamedObject) combo.getSelectedItem(), true);
			}
		});
		add(combo);
	}

	@Override
	public void onVodelChange(ValueChangeEvent event) {
		showValue();
	}

	private void showValue() {
		// setSelectedItem fires the action listener; the flag keeps that event from going back to
		// the vodel as a user change, and finally clears it even if selection throws.
		updating = true;
		try {
			combo.setSelectedItem(vodel.getValue());
		} finally {
			updating = false;
		}
	}
}
