package eye.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Dates in the local time zone. A pure date has no time of day: it is at midnight. The formats
 * are thread safe.
 */
public class DateUtil {

	/** dates on the wire: query parameters and date text in tables */
	public static final FastDateFormat serverFormat = FastDateFormat.getInstance("yyyy-MM-dd");
	/** dates shown to the user */
	public static final FastDateFormat displayFormat = FastDateFormat.getInstance("MMM d, yyyy");
	public static final FastDateFormat displayTimeFormat = FastDateFormat.getInstance("MMM d, yyyy h:mm a");
	/** dates in text the user edits; {@link #parseUserDate(String)} reads it back */
	public static final FastDateFormat editFormat = FastDateFormat.getInstance("M/d/yyyy");
	public static final FastDateFormat monthFormat = FastDateFormat.getInstance("MMM yyyy");
	public static final FastDateFormat yearOnlyFormat = FastDateFormat.getInstance("yyyy");
	public static final FastDateFormat weekInYearFormat = FastDateFormat.getInstance("'Week' w, yyyy");
	/** when a task was started */
	public static final FastDateFormat taskFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/** log time stamps, read by log indexers */
	public static final FastDateFormat splunkLoggingFormat = FastDateFormat
			.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** user date patterns, tried in order; "yy" also reads four digit years as they are */
	private static final String[] USER_PATTERNS = { "M/d/yy", "yy/M/d", "yyyy-M-d", "MMM d, yyyy",
			"MMM d yyyy", "d-MMM-yy" };

	/**
	 * An average year with a leap day every fourth year: 365.25 × 86,400,000 ms = 31,557,600,000
	 * ms.
	 */
	private static final double MILLIS_PER_YEAR = 365.25 * 24 * 60 * 60 * 1000;

	public static Date addDays(Date date, int days) {
		// Calendar carries over into months and years, so adding 1 day to the 31st lands on the
		// 1st of the next month.
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	/** days from now */
	public static Date addDays(int days) {
		return addDays(new Date(), days);
	}

	/** months later (earlier when negative); the 31st becomes the end of a shorter month */
	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	/** months from now */
	public static Date addMonths(int months) {
		return addMonths(new Date(), months);
	}

	public static Date addYears(Date date, int years) {
		return add(date, Calendar.YEAR, years);
	}

	/** true when first is not after second; either may be a Date or a time in milliseconds */
	public static boolean beforeOrEquals(Object first, Object second) {
		// Equal times count as true; neither value may be null.
		return !toDate(first).after(toDate(second));
	}

	/** the date, a Date or a time in milliseconds, for display; empty for null */
	public static String format(Object date) {
		if (date == null) {
			return "";
		}
		return displayFormat.format(toDate(date));
	}

	/** a range for display, e.g. "Jan 2, 2020 - Mar 4, 2021"; Dates or times in milliseconds */
	public static String format(Object start, Object end) {
		return format(start) + " - " + format(end);
	}

	/** a range as server dates, e.g. "2020-01-02-to-2021-03-04", as report file names hold it */
	public static String formatServer(Date start, Date end) {
		return serverFormat.format(start) + "-to-" + serverFormat.format(end);
	}

	/** the years a range covers, e.g. "2019" or "2019-2020" */
	public static String formatYearRange(Date start, Date end) {
		int first = getYear(start);
		int last = getYear(end);
		return first == last ? String.valueOf(first) : first + "-" + last;
	}

	/** the last month end on or before the date (the date itself when it is one), without the time */
	public static Date gotoEndOfMonth(Date date) {
		Date end = toEndOfMonth(date);
		// Example: for the 15th of March the month end, the 31st, is after it, so the end of
		// February is returned. A month end with a time of day returns that same day, because its
		// end is at midnight.
		return end.after(date) ? toEndOfMonth(add(end, Calendar.MONTH, -1)) : end;
	}

	/** today, without the time */
	public static Calendar getPureCal() {
		Calendar cal = Calendar.getInstance();
		clearTime(cal);
		return cal;
	}

	/** today, without the time */
	public static Date getPureDate() {
		return getPureCal().getTime();
	}

	/** end minus start, in milliseconds */
	public static long getRangeDiff(Date start, Date end) {
		// Negative when end is before start.
		return end.getTime() - start.getTime();
	}

	public static int getYear(Date date) {
		return toCal(date).get(Calendar.YEAR);
	}

	/** true when date is more than the given number of days before now */
	public static boolean isDaysOlder(Date date, int days) {
		// Measured from the current time, not from midnight, so the result can change during the
		// day.
		return date.before(addDays(-days));
	}

	/**
	 * true when first, second and third do not go backwards in time; a null first or third leaves
	 * that side of the range open.
	 */
	public static boolean isInOrder(Date first, Date second, Date third) {
		// second must not be null; equal dates count as in order.
		if (first != null && second.before(first)) {
			return false;
		}
		return third == null || !third.before(second);
	}

	public static boolean isToday(Date date) {
		if (date == null) {
			return false;
		}
		Calendar cal = toCal(date);
		clearTime(cal);
		// Compares midnights in the default zone, so any time on the current day matches.
		return cal.getTime().equals(getPureDate());
	}

	/** removes the time of day from date itself */
	public static void makePure(Date date) {
		Calendar cal = toCal(date);
		clearTime(cal);
		// Changes the caller's Date in place, so everyone holding that object sees the change.
		date.setTime(cal.getTimeInMillis());
	}

	/** the length of a range in years, as a fraction */
	public static double numYears(Date start, Date end) {
		// Example: a range of 730.5 days gives 2.0 years.
		return getRangeDiff(start, end) / MILLIS_PER_YEAR;
	}

	/**
	 * Reads a date the user typed: a year alone ("1999" is January 1st), 1/31/1999, 1/31/99,
	 * 1999/1/31, 1999-01-31, Jan 31, 1999 or 31-Jan-99. The result is a pure date.
	 *
	 * @throws DataEntryException when the text is none of these
	 */
	public static Date parseUserDate(String text) {
		String trimmed = text == null ? "" : text.trim();
		// Checked before the patterns, none of which reads a year on its own.
		if (trimmed.matches("\\d{4}")) {
			Calendar cal = getPureCal();
			// getPureCal has already cleared the time, so only the date fields are set.
			cal.set(Integer.parseInt(trimmed), Calendar.JANUARY, 1);
			return cal.getTime();
		}
		for (String pattern : USER_PATTERNS) {
			// A new format per pattern and call, because SimpleDateFormat is not thread safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Not lenient, so 2/30/99 is rejected instead of rolling over into March.
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(trimmed, pos);
			// The whole text must be used up; a pattern that reads only a prefix, such as M/d/yy
			// on "1/31/99x", is passed over.
			if (date != null && pos.getIndex() == trimmed.length()) {
				makePure(date);
				return date;
			}
		}
		// The hint shows today in editFormat, the form in which the user edits dates.
		throw new DataEntryException("'" + trimmed + "' is not a date. Try a date like "
				+ editFormat.format(new Date()));
	}

	public static Calendar toCal(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * A Date for a table or chart value: a Date as it is, a Number as milliseconds, text in
	 * serverFormat; null for null.
	 */
	public static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			// A Date comes back as the same object, not a copy.
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTime();
		}
		try {
			return serverFormat.parse(value.toString());
		} catch (ParseException e) {
			throw new UtilException(value + " is not a date", e);
		}
	}

	/** the last day of the date's month, without the time */
	public static Date toEndOfMonth(Date date) {
		Calendar cal = toCal(date);
		clearTime(cal);
		// getActualMaximum gives 28, 29, 30 or 31 for the month and year in cal.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	private static Date add(Date date, int field, int amount) {
		Calendar cal = toCal(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	private static void clearTime(Calendar cal) {
		// HOUR_OF_DAY rather than HOUR, so afternoon times are cleared as well.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
}
