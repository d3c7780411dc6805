// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

/**
 * The shape of a plotted point.
 */
public enum PointShape {
	/**
	 * Only CIRCLE in this stub; JIDE's PointShape has more shapes.
	 */
	CIRCLE
}
