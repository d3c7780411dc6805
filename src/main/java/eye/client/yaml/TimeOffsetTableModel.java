package eye.client.yaml;

import eye.transfer.EyeTableModel;

import java.util.Date;

/**
 * Table model for a chart indicator. The indicator table holds its times as whole days counted
 * from the chart's start date; the model gives them as dates in epoch milliseconds.
 */
public class TimeOffsetTableModel extends EyeTableModel {

	/**
	 * Milliseconds in a day; no daylight-saving shift is applied.
	 */
	private static final long DAY = 86400000L;

	private Date startDate;

	public TimeOffsetTableModel() {
		super();
	}

	/** null when the cell is empty or not a number */
	@Override
	public Long getValueAt(int rowIndex, int columnIndex) {
		Object offset = super.getValueAt(rowIndex, columnIndex);
		if (!(offset instanceof Number)) {
			return null;
		}
		// An offset of 1.5 days gives the start date plus 129600000 ms, rounded to the nearest
		// millisecond. startDate must be set before a numeric cell is read.
		return startDate.getTime() + Math.round(((Number) offset).doubleValue() * DAY);
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
