package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.common.IntVodel;

/**
 * Whole number fields. A missing value leaves the field as it is.
 */
public class IntDatum extends WidgetDatum<IntVodel, Number> {

	@Override
	public void load(IntVodel vodel, Number data) {
		if (data != null) {
			// intValue truncates, e.g. a loaded 2.7 sets 2.
			vodel.setValue(data.intValue(), false);
		}
	}

	@Override
	protected void save(IntVodel vodel, EyeData record) {
		record.set(vodel.getName(), vodel.getValue());
	}

}
