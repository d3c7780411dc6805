package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;

/**
 * A whole number field, shown by the number view.
 */
public class IntVodel extends FieldVodel<Integer> {

	public IntVodel() {
		// Same type as DoubleVodel, so it uses the same view.
		setType("Number");
	}

	/** Empty text clears the value; grouping commas are allowed. */
	@Override
	public void populate(String text) {
		setValue(StringUtil.isEmpty(text) ? null : NumberUtil.parseInt(text), false);
	}

}
