package eye.client.yaml;

import eye.transfer.EyeData;
import eye.util.HasId;
import eye.vodel.HasListVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, stored as a list of their ids (a ticker as its ticker id). Each loaded item is
 * turned back into a value by the vodel's populateValue.
 */
public class HasListDatum extends WidgetDatum<HasListVodel, List> {

	@Override
	public void load(HasListVodel vodel, List data) {
		List values = new ArrayList();
		if (data != null) {
			for (Object item : data) {
				Object value = vodel.populateValue(item);
				// ids the vodel no longer knows, such as a delisted ticker, are dropped
				if (value != null) {
					values.add(value);
				}
			}
		}
		// Always a list: empty for null data, never null.
		vodel.setValue(values, false);
	}

	@Override
	protected void save(HasListVodel vodel, EyeData record) {
		List<Object> ids = new ArrayList<Object>();
		List values = (List) vodel.getValue();
		if (values != null) {
			for (Object value : values) {
				if (value instanceof HasId) {
					// Items with an id are stored as that id; other values are stored as they are.
					ids.add(((HasId) value).getId());
				} else {
					ids.add(value);
				}
			}
		}
		// A null value is saved as an empty list.
		record.set(vodel.getName(), ids);
	}

}
