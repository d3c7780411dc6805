package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;

/**
 * A number field, shown by the number view.
 */
public class DoubleVodel extends FieldVodel<Double> {

	/** the value is a percentage, and shown with a percent sign */
	public boolean percent;

	public DoubleVodel(String name, String label) {
		setName(name);
		setLabel(label);
		// The same type as IntVodel, so both use the number view.
		setType("Number");
	}

	public DoubleVodel(String name, String label, double defaultValue) {
		this(name, label);
		setValue(defaultValue, false);
	}

	/** for kinds of numbers that have a view of their own */
	protected DoubleVodel() {
	}

	@Override
	public String formatValue() {
		// With no value the default content is shown rather than zero.
		if (value == null) {
			return getDefaultContent();
		}
		return percent ? NumberUtil.formatAsPercent(value) : NumberUtil.formatDecimal(value);
	}

	/** Empty text clears the value. */
	@Override
	public void populate(String text) {
		// Empty text leaves the value null instead of 0.
		setValue(StringUtil.isEmpty(text) ? null : NumberUtil.parseDouble(text), false);
	}

}
