// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

/**
 * How bar widths follow the chart's size.
 */
public enum BarResizePolicy {
	/**
	 * Bars keep the share of their slot that their style gives, however wide the chart is.
	 */
	RESIZE_OFF
}
