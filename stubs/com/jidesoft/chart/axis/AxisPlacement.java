// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

/**
 * Where an axis sits. An axis with no placement sits at the near edge of the plot: the left for a
 * y axis, the bottom for the x axis.
 */
public enum AxisPlacement {
	/**
	 * The far edge: a y axis on the right, after any other trailing y axes.
	 */
	TRAILING,
	/**
	 * Across the plot where the other axis is zero, or at the near edge when zero is out of view.
	 */
	FLOATING
}
