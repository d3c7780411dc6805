package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.FieldVodel;

/**
 * Any field without a datum of its own: the value goes into the record as it is, and comes back
 * as the loader produced it (Boolean, Date, number or text).
 */
public class FieldDatum extends WidgetDatum<FieldVodel, Object> {

	@Override
	public void load(FieldVodel vodel, Object data) {
		vodel.setValue(data, false);
	}

	@Override
	protected void save(FieldVodel vodel, EyeData record) {
		// The value is stored unconverted, under the vodel's name.
		record.set(vodel.getName(), vodel.getValue());
	}

}
