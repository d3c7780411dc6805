// Stand-in for com.jidesoft.combobox, written from the project's call sites only.
package com.jidesoft.combobox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The range of days a date chooser offers; either end may be open (null). */
public class DateModel {
	private Calendar minDate;
	private Calendar maxDate;
	private final List<Runnable> listeners = new ArrayList<>();

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
		changed();
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;
		changed();
	}

	/** True if the day of the calendar lies within the range. */
	boolean isValid(Calendar day) {
		return (minDate == null || !before(day, minDate)) && (maxDate == null || !before(maxDate, day));
	}

	void addListener(Runnable listener) {
		listeners.add(listener);
	}

	private void changed() {
		for (Runnable r : new ArrayList<>(listeners)) {
			r.run();
		}
	}

	/** True if a falls on an earlier day than b. */
	private static boolean before(Calendar a, Calendar b) {
		if (a.get(Calendar.YEAR) != b.get(Calendar.YEAR)) {
			return a.get(Calendar.YEAR) < b.get(Calendar.YEAR);
		}
		return a.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR);
	}
}
