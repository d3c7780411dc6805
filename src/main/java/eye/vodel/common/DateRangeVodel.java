package eye.vodel.common;

import com.jidesoft.chart.util.Pair;

import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.HasValueVodel;
import eye.vodel.event.ValueChangeEvent;

import java.util.Date;

/** 
 * Represents a range of dates.
 */
public class DateRangeVodel extends HasValueVodel<Pair<Date, Date>> {
	
	// the first date of the range
	public final DateBoxVodel low;
	public final DateBoxVodel high;
	
	// the actually data range
	public DateBoxVodel dataLow;
	public DateBoxVodel dataHigh;

	public String updateArgs;

	public boolean allowSingleDay = true;

	private String backLabel;

	private String forwardLabel;

	/**
	 * Whether a single-day range is supported.
	 */
	public boolean supportsSingleDay = true;

	public DateRangeVodel() {
		this(new DateBoxVodel("begin-date", DateUtil.getPureDate()),
				new DateBoxVodel("end-date", DateUtil.getPureDate()));
	}

	public DateRangeVodel(DateBoxVodel lowDate, DateBoxVodel highDate) {
		setLocal(true);
		// Both date boxes are children of this vodel, and their user edits are routed through
		// setValue so the range rules apply.
		low = add(lowDate);
		high = add(highDate);

		low.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
			public void onVodelChange(ValueChangeEvent changeEvent) {
				if (changeEvent.userInput) {
					Date updateTarget = low.getValue();
					// The box is rolled back to its old date before setValue, so the dirty check
					// compares against the previous value and really sees a change.
					low.setRawValue((Date) changeEvent.oldValue);
					setValue(updateTarget, high.getValue());
				}
			}
		});
		high.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
			public void onVodelChange(ValueChangeEvent changeEvent) {
				if (changeEvent.userInput) {
					Date updateTarget = high.getValue();
					high.setRawValue((Date) changeEvent.oldValue);
					setValue(low.getValue(), updateTarget);
				}
			}
		});

	}

	public DateRangeVodel(DateBoxVodel low, DateBoxVodel high,
			DateBoxVodel dataLow, DateBoxVodel dataHigh) {
		this(low, high);
		assert dataLow != null;
		this.dataLow = add(dataLow);
		// The data bounds are children but never shown; their non-user changes pull the display
		// range back inside the data range.
		dataLow.setNeverRendered(true);
		this.dataHigh = add(dataHigh);
		assert dataHigh != null;
		dataHigh.setNeverRendered(true);
		dataLow.addValueChangeHandler(new DataUpdator());
		dataHigh.addValueChangeHandler(new DataUpdator());
	}
	
	public void fireValueChange() {
		setValue(new Pair<Date, Date>(low.getValue(), high.getValue()),true);
	}

	public String getBackLabel() {
		return backLabel;
	}

	public Date getBeginDate() {
		return low.getValue();
	}

	public Date getEndDate() {
		return high.getValue();
	}

	public String getForwardLabel() {
		return forwardLabel;
	}

	public long getInterval(int factor) {
		Date fd = this.low.getValue();
		// The span is at least one day, so a single-day range still moves; for example, a 3-day
		// range with factor 2 gives 6 days in milliseconds.
		long diff = Math.max(high.getValue().getTime() - fd.getTime(),
				86400000L);
		return factor * diff;
	}

	public int getRangeInDays() {
		long lowTime = low.getValue().getTime();
		long highTime = high.getValue().getTime();
		// Whole days, truncated; a range of 36 hours counts as 1.
		return (int) ((highTime - lowTime) / (86400000L));
	}

	/**
	 * @return true if the date range encompasses the full data range
	 */
	public boolean isFullRange() {
		boolean high = ObjectUtil.equals(dataHigh.getValue(), this.high.getValue());
		boolean low = ObjectUtil.equals(dataLow.getValue(), this.low.getValue());
		return high && low;
	}

	public boolean moveInterval(int factor) {
		return moveMillis(getInterval(factor));
	}
	
	public boolean moveMillis(long interval) {
		return moveMillis(interval, true);
	}

	/** 
	 * Stably move the date range
	 * @param interval the milliseconds to move both ends by
	 * @param userAction true to fire a value change
	 * @return false if the range could not be moved without exceeding the max value.
	 */
	public boolean moveMillis(long interval, boolean userAction) {
		Date fd = low.getValue();
		Date ed = high.getValue();
		Date newBegin = new Date(fd.getTime() + interval);
		Date newEnd = new Date(ed.getTime() + interval);
		// Only the upper bound is checked; a move past the minimum is clamped by the date box
		// itself, which can shrink the range.
		if (high.max != null) {
			if (newEnd.after(high.max))
				return false;
		}
		setValue(newBegin, newEnd,userAction);
		return true;
	}

	public boolean moveMonth(int i) {
		if (i >0) {
			Date add = DateUtil.addMonths(this.high.getValue(), i);
			// Forward moves never push the end past today; backward moves are unchecked.
			if (add.after(DateUtil.getPureDate()))
				return false;
		}
		setValue(DateUtil.addMonths(this.low.getValue(), i),
				DateUtil.addMonths(this.high.getValue(), i));
		return true;
	}

	@Override
	public void populate(String value) {
	}

	public void replaceDataRange() {
		dataLow.setValue(low.getValue(), false);
		dataHigh.setValue(high.getValue(), false);
	}

	public void setBackLabel(String backLabel) {
		this.backLabel = backLabel;
	}

	public void setForwardLabel(String forwardLabel) {
		this.forwardLabel = forwardLabel;
	}

	public void setMinDate(Date minDate) {
		this.low.min = minDate;
		this.high.min = minDate;
	}

	/**
	 * set the min and max values
	 */
	public void setValidRange(Date minDate, Date maxDate) {
		setMinDate(minDate);
		this.low.max = maxDate;
		this.high.max = maxDate;
	}

	public void setValue(Date begin, Date end) {
		setValue(begin, end,true);
	}
	
	
	/**
	 * 
	 * @param begin the new begin date, or null to keep the current one
	 * @param end the new end date, or null to keep the current one
	 * @param onEvent true to fire a value change if the range changed
	 * @return true if the range changed
	 */
	public boolean setValue (Date begin, Date end, boolean onEvent) {
		boolean dirty = ((begin != null && !begin.equals(low.getValue()))
				|| (end != null && !end.equals(high.getValue())));
		if (dirty) {
			if (begin != null) {
				// A begin after the end keeps the current span: if the end is unchanged it follows
				// the begin, otherwise the begin is placed that span before the new end.
				if (end != null && begin.after(end)) {
					// in this case, try to be tactful. Pick whichever date is
					// not equal and make the other one work with the range
					// selected.
					long rangeInMillis = DateUtil.getRangeDiff(low.getValue(),
							high.getValue());
					if (end.equals(this.high.getValue())) {
						end = new Date(begin.getTime() + rangeInMillis);
					} else {
						begin = new Date(end.getTime() - rangeInMillis);
					}
				}
				low.setValue(begin,false);
			}

			if (end != null) {
				high.setValue(end,false);
			}
			setDirty(true);
			if (onEvent )
				fireValueChange();
			return true;
		} else {
			return false;
		}
	}

	public String toDataString() {
		return "Data Range " + dataLow + " to " + dataHigh;
	}

	public String toRangeString() {
		return DateUtil.formatServer(low.getValue(), high.getValue());
	}

	@Override
	public String toString() {
		return "Range " + low + " to " + high;
	}

	/**
	 * If we do not have the data, or if the min date is forced to earlier.
	 * 
	 * @param expand true if the date range can expand the date range - false
	 *            if it has to retract for the date range to fit in
	 * @return true if the data range was updated.
	 */
	public boolean updateDataRange(boolean expand) {
		boolean changed = false;
		// Expanding only widens the data bounds to cover the shown range; retracting clamps the
		// shown ends into the data bounds and always returns false.
		if (expand) {
			if (low.getValue().before(dataLow.getValue())) {
				dataLow.setValue(low.getValue(), true);
				changed = true;
			}

			if (high.getValue().after(dataHigh.getValue())) {
				dataHigh.setValue(high.getValue(), true);
				changed = true;
			}
		} else {
			ensureInDataRange(low);
			ensureInDataRange(high);
		}
		return changed;

	}

	public void updateDisplayRange() {
		// The range is first shifted to start at the data start, keeping its length; only if that
		// would pass the maximum is the low end clamped alone.
		if (dataLow.getValue().after(low.getValue())) {
			if (!moveMillis(dataLow.getValue().getTime() - low.getValue().getTime(),false)) {
				low.setValue(dataLow.getValue(),false);
			}
		}

		if (dataHigh.getValue().before(high.getValue())) {
			high.setValue(dataHigh.getValue(),false);
			// After the high end is clamped, a low end left past it is reset to the data start.
			if (low.after(high)) {
				low.setValue(dataLow.getValue(),false);
			}
		}

	}
	
	public void useDataRange() {
		setValue(dataLow.getValue(), dataHigh.getValue());
	}

	private void ensureInDataRange(DateBoxVodel sv) {
		if (sv.getValue().before(dataLow.getValue())) {
			sv.setValue(dataLow.getValue(),false);
		}
		if (sv.getValue().after(dataHigh.getValue())) {
			sv.setValue(dataHigh.getValue(),false);
		}
	}

	private class DataUpdator implements ValueChangeEvent.ValueChangeHandler {

		public void onVodelChange(ValueChangeEvent event) {
			if (!event.userInput) {
				updateDisplayRange();
			}
		}
	}

}
