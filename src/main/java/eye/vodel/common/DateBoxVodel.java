package eye.vodel.common;

import eye.util.DateUtil;
import eye.util.StringUtil;

import java.util.Date;

/**
 * A date, edited in a text box or picked from a calendar.
 */
public class DateBoxVodel extends DateVodel {

	public DateBoxVodel() {
	}

	public DateBoxVodel(String name, Date value) {
		setName(name);
		setValue(value, false);
	}

	/** true if my date is after the date of the other box */
	public boolean after(DateBoxVodel other) {
		// A null date on either box throws a NullPointerException. Equal dates give false.
		return getValue().after(other.getValue());
	}

	@Override
	public String formatValue() {
		if (value == null) {
			return getDefaultContent();
		}
		return DateUtil.displayFormat.format(value);
	}

	@Override
	public String formatValueForEdit() {
		if (value == null) {
			// Editing an empty date starts from an empty box, not from the default content shown.
			return "";
		}
		return DateUtil.editFormat.format(value);
	}

	/** Empty text clears the date. */
	@Override
	public void populate(String text) {
		setValue(StringUtil.isEmpty(text) ? null : DateUtil.parseUserDate(text), false);
	}

}
