package eye.swing.common;

import eye.page.stock.AccountSummaryVodel;
import eye.swing.FieldEditor;
import eye.util.NamedObject;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Edits a choice field with a combo box of its items, in place of its display. Picking an item
 * finishes the edit.
 */
public class ComboEditor extends FieldEditor<AccountSummaryVodel.ComboBoxVodel, JComboBox<NamedObject>> {

	/** set while the box is filled, so the selection made then does not finish */
	private boolean configuring;

	public ComboEditor() {
		super(new JComboBox<NamedObject>());
		input.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof NamedObject) {
					setText(((NamedObject) value).getLabel());
				}
				return this;
			}
		});
		input.addActionListener(e -> {
			// Until the editor is first configured vodel is null, so no edit can finish then.
			if (!configuring && vodel != null) {
				finish();
			}
		});
	}

	@Override
	protected void configureInput() {
		// Filling and selecting may raise action events; the flag keeps them from finishing an
		// edit that has not started.
		configuring = true;
		try {
			DefaultComboBoxModel<NamedObject> items = new DefaultComboBoxModel<NamedObject>();
			for (NamedObject item : vodel.getSource()) {
				items.addElement(item);
			}
			// The selection is put on the model before it is installed, so the box never shows the
			// old items with the new choice.
			items.setSelectedItem(vodel.getValue());
			input.setModel(items);
		} finally {
			configuring = false;
		}
	}

	@Override
	protected void doFinish() {
		// With an empty source nothing is selected and the value becomes null.
		vodel.setValue((NamedObject) input.getSelectedItem(), true);
	}
}
