package eye.swing.common.graph;

import eye.swing.Styles;
import eye.util.UserException;

import javax.swing.JComponent;

/**
 * Breaks the chart's returns down by time: one group of bars per period (year, quarter, month,
 * week or day), one bar per scaled line.
 */
public class TimeBreakdownSlave extends TimePeriodSlave {

	private TimeBarChart barChart;

	public TimeBreakdownSlave(TimeChartView view, String label) {
		super(view, label, "bar-chart-icon");
		DEBUG = false;
	}

	/**
	 * The panel to capture, with the tick labels enlarged; the slave must have been updated.
	 */
	public JComponent configureForScreenshot() {
		if (barChart == null) {
			// Before the first update there is no bar chart.
			throw new UserException("Bar chart is not available", false);
		}
		barChart.setTickFont(Styles.Fonts.h3);
		// an update replaces chartPanel; lay the new one out now, even while its tab is hidden
		validate();
		return chartPanel;
	}

	/**
	 * A bar chart over the time slices. With newSlices the slices are first computed for the
	 * chart's current range and the chosen period; otherwise those of the last update are used.
	 */
	public TimeBarChart createChart(boolean newSlices) {
		if (newSlices) {
			// Fills slaveTime, slices and sliceFormat, used just below.
			setupTime();
		}
		return new TimeBarChart(view, slaveTime, slices, sliceFormat);
	}

	@Override
	protected String getSlaveToolTip() {
		return "<HTML>Returns of each line over consecutive periods";
	}

	@Override
	protected void update() {
		// Must run first: it computes the slices and replaces chartPanel, which the chart goes
		// into.
		super.update();
		barChart = createChart(false);
		chartPanel.center(barChart);
	}
}
