/*
 * Converts loosely typed values to booleans: the Integers 0 and 1, a fixed set of words compared
 * case-insensitively, or a Boolean itself; any other input throws UtilException.
 */
package eye.util;

public class BooleanUtil {
	
	static Integer TRUE_INT = new Integer(1);
	static Integer FALSE_INT = new Integer(0);

	/** 
	 * Alias to {@link #toBooleanObject(Object)}, unboxed. Throws on unrecognized input.
	 * */
	public static boolean toBoolean(Object value) {
		return toBooleanObject(value);
	}
	
	/**
	 * Empty strings give ifEmpty; any other string must be a recognized word, or an exception
	 * follows.
	 */
	public static boolean toBoolean(String string, boolean ifEmpty) {
		if (StringUtil.isEmpty(string)) {
			return ifEmpty;
		}
		boolean value = toBoolean(string);
		return value;
	}

	public static Boolean toBooleanObject(Object value) {
		// Only Integer counts here; a Long 1, an Integer 2 or null falls through to the exception.
		if (value instanceof Integer) {
			Integer intValue = (Integer) value;
			if (intValue.intValue() == 1) {
				return Boolean.TRUE;
			} else if (intValue.intValue() == 0) {
				return Boolean.FALSE;
			}
		} else if (value instanceof String) {
			String stringValue = (String) value;
			// Compared case-insensitively, so YES and On are true.
			String[] trueValues = new String[] { "yes", "true", "y", "on", "1" };
			for (int i = 0; i < trueValues.length; i++) {
				if (stringValue.equalsIgnoreCase(trueValues[i])) {
					return Boolean.TRUE;
				}
			}
			String[] falseValues = new String[] { "no", "false", "n", "off", "0" };
			for (int i = 0; i < falseValues.length; i++) {
				if (stringValue.equalsIgnoreCase(falseValues[i])) {
					return Boolean.FALSE;
				}
			}
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		}
		throw new UtilException("Unrecognized input to toBooleanObject '" + value + "'");
	}

	/**
	 * bool must not be null; returns the shared cached constants rather than new Integers.
	 */
	public static Integer toIntegerObject(Boolean bool) {
		if (bool.booleanValue()) {
			return TRUE_INT;
		} else {
			return FALSE_INT;
		}
	}

}
