package eye.client.yaml;

import eye.page.stock.ChoiceSummaryVodel;
import eye.transfer.EyeData;

/**
 * The choices made for a strategy's choice terms: a mapping of term name to the chosen value.
 */
public class ChoiceSummaryDatum extends WidgetDatum<ChoiceSummaryVodel, EyeData> {

	@Override
	public void load(ChoiceSummaryVodel vodel, EyeData data) {
		vodel.setValue(data, false);
	}

	@Override
	protected void save(ChoiceSummaryVodel vodel, EyeData record) {
		// The whole choice mapping is stored under the vodel's name.
		record.set(vodel.getName(), vodel.getValue());
	}

}
