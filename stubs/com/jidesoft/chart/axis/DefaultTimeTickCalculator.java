// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Ticks on calendar boundaries (hours, days, weeks, months or years), the finest step that gives
 * no more than ten ticks. Each call labels its ticks with the date format current at that call.
 */
public class DefaultTimeTickCalculator implements TickCalculator<Date> {

	private static final int MAX_TICKS = 10;
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	/** calendar field, step count, and the step's rough length in milliseconds */
	private static final Object[][] STEPS = {
			{ Calendar.HOUR_OF_DAY, 1, HOUR }, { Calendar.HOUR_OF_DAY, 3, 3 * HOUR },
			{ Calendar.HOUR_OF_DAY, 6, 6 * HOUR }, { Calendar.HOUR_OF_DAY, 12, 12 * HOUR },
			{ Calendar.DAY_OF_MONTH, 1, DAY }, { Calendar.DAY_OF_MONTH, 2, 2 * DAY },
			{ Calendar.WEEK_OF_YEAR, 1, 7 * DAY }, { Calendar.WEEK_OF_YEAR, 2, 14 * DAY },
			{ Calendar.MONTH, 1, 30 * DAY }, { Calendar.MONTH, 2, 61 * DAY },
			{ Calendar.MONTH, 3, 91 * DAY }, { Calendar.MONTH, 6, 182 * DAY },
			{ Calendar.YEAR, 1, 365 * DAY }, { Calendar.YEAR, 2, 730 * DAY },
			{ Calendar.YEAR, 5, 1826 * DAY }, { Calendar.YEAR, 10, 3652 * DAY },
			{ Calendar.YEAR, 25, 9131 * DAY }, { Calendar.YEAR, 50, 18262 * DAY },
			{ Calendar.YEAR, 100, 36524 * DAY } };

	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Tick[] calculateTicks(Range<Date> range) {
		long min = (long) range.minimum();
		long max = (long) range.maximum();
		int s = 0;
		while (s < STEPS.length - 1 && (double) (max - min) / (Long) STEPS[s][2] + 1 > MAX_TICKS) {
			s++;
		}
		int field = (Integer) STEPS[s][0];
		int count = (Integer) STEPS[s][1];

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(min);
		alignDown(cal, field, count);
		List<Tick> ticks = new ArrayList<Tick>();
		while (cal.getTimeInMillis() <= max) {
			long t = cal.getTimeInMillis();
			if (t >= min) {
				ticks.add(new Tick(t, dateFormat.format(new Date(t))));
			}
			cal.add(field, count);
		}
		return ticks.toArray(new Tick[0]);
	}

	/**
	 * Moves the calendar back to the start of the step that holds it.
	 */
	private static void alignDown(Calendar cal, int field, int count) {
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		switch (field) {
		case Calendar.HOUR_OF_DAY:
			cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) / count * count);
			break;
		case Calendar.DAY_OF_MONTH:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			break;
		case Calendar.WEEK_OF_YEAR:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			break;
		case Calendar.MONTH:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / count * count);
			break;
		default:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) / count * count);
			break;
		}
	}
}
