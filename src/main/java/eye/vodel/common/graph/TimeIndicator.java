package eye.vodel.common.graph;

import eye.client.yaml.TimeOffsetTableModel;

import java.awt.Color;

/**
 * A band drawn over a time chart, such as the periods a trading model held a stock.
 */
public class TimeIndicator {

	/** the periods, as offsets from the chart's start date */
	public TimeOffsetTableModel source;

	/** the column of source that holds the indicator */
	public String column;

	/**
	 * Plain holder; these fields stay null until the caller sets them.
	 */
	public String label;

	public String description;

	public Color color;

}
