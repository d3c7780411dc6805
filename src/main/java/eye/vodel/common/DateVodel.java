package eye.vodel.common;

import eye.util.DateUtil;
import eye.vodel.FieldVodel;

import java.util.Date;

public abstract class DateVodel extends FieldVodel<Date> {

	/**
	 * Ensures date is within bounds.
	 */
	public Date max;
	/**
	 * Ensures date is within bounds.
	 */
	public Date min;

	// ensures the date is within bounds.
	@Override
	public void setValue(Date v, boolean fire) {
		if (v != null) {
			// The date is normalized in place, so the caller's Date object is changed.
			DateUtil.makePure(v);
			// Out-of-bounds values are replaced by the bound, not rejected; max is tested first,
			// so it wins if the bounds cross.
			if (max != null && max.before(v)) {
				super.setValue(max, fire);
				return;
			} else if (min != null && min.after(v)) {
				super.setValue(min, fire);
				return;
			}
		}

		super.setValue(v, fire);
	}

}
