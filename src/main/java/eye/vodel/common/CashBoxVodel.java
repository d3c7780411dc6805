package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.StringUtil;

/**
 * An amount of money, shown and entered in the local currency format.
 */
public class CashBoxVodel extends DoubleVodel {

	public CashBoxVodel() {
	}

	@Override
	public String formatValue() {
		// With no value the default content is shown, not a formatted zero.
		if (value == null) {
			return getDefaultContent();
		}
		return NumberUtil.formatCash(value);
	}

	/** Empty text clears the value; the currency sign may be left out. */
	@Override
	public void populate(String text) {
		setValue(StringUtil.isEmpty(text) ? null : NumberUtil.parseCash(text), false);
	}

}
