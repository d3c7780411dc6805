package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.common.DoubleVodel;

/**
 * Decimal fields. The loader gives whole numbers as Integer or Long, so any number is turned into
 * a Double first.
 */
public class DoubleDatum extends WidgetDatum<DoubleVodel, Number> {

	@Override
	public void load(DoubleVodel vodel, Number data) {
		// Null clears the field; e.g. an Integer 3 loads as 3.0.
		vodel.setValue(data == null ? null : data.doubleValue(), false);
	}

	@Override
	protected void save(DoubleVodel vodel, EyeData record) {
		record.set(vodel.getName(), vodel.getValue());
	}

}
