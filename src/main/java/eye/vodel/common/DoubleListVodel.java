package eye.vodel.common;

import eye.util.StringUtil;

/**
 * A list of numbers, each optionally labelled, written one per line or separated by commas, for
 * example "Low:1, Medium:4, High:7".
 */
public class DoubleListVodel extends TextAreaVodel {

	/** Every entry must end with a number. */
	@Override
	protected String validate(String newValue) {
		String error = super.validate(newValue);
		if (error != null || StringUtil.isEmpty(newValue)) {
			return error;
		}
		// Splits at newlines and commas, dropping the spaces around them. Empty entries from
		// repeated separators are skipped.
		for (String entry : newValue.split("\\s*[\\n,]\\s*")) {
			if (entry.trim().isEmpty()) {
				continue;
			}
			// The number is the text after the last colon, e.g. "Low:1" gives "1". With no colon
			// the whole entry must be a number.
			String number = entry.substring(entry.lastIndexOf(':') + 1).trim();
			try {
				Double.parseDouble(number);
			} catch (NumberFormatException e) {
				return getUserHandle() + ": '" + entry.trim() + "' does not end with a number";
			}
		}
		return null;
	}

}
