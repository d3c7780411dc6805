package eye.client.yaml;

import eye.page.stock.AccountSummaryVodel.ComboBoxVodel;
import eye.transfer.EyeData;
import eye.util.NamedObject;

/**
 * A choice among named items, stored as the chosen item's name; a loaded name picks the item of
 * that name.
 */
public class ComboBoxDatum extends WidgetDatum<ComboBoxVodel, Object> {

	@Override
	public void load(ComboBoxVodel vodel, Object data) {
		for (NamedObject item : vodel.getSource()) {
			// A name that no item has leaves the choice unchanged, and null never matches; with
			// duplicate names, the last item wins.
			if (item.getName().equals(data)) {
				vodel.setValue(item, false);
			}
		}
	}

	@Override
	protected void save(ComboBoxVodel vodel, EyeData record) {
		// No choice is stored as null.
		record.set(vodel.getName(), vodel.getValue() == null ? null : vodel.getValue().getName());
	}

}
