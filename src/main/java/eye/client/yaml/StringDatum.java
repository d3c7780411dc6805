package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.common.StringVodel;

/**
 * Text fields, stored as a plain string under the vodel's name.
 */
public class StringDatum extends WidgetDatum<StringVodel, Object> {

	@Override
	public void load(StringVodel vodel, Object data) {
		// Numbers and other scalars that the loader did not keep as text are shown as text.
		vodel.setValue(data == null ? null : data.toString(), false);
	}

	@Override
	protected void save(StringVodel vodel, EyeData record) {
		// The value is written as it stands, null included, under the vodel's name.
		record.set(vodel.getName(), vodel.getValue());
	}

}
