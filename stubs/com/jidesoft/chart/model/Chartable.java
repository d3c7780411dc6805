// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/**
 * A point a chart can plot. Points order by x position, then by y position.
 */
public interface Chartable extends Comparable<Chartable> {

	Positionable getX();

	Positionable getY();

	/**
	 * The highlight the point is drawn with, or null.
	 */
	Highlight getHighlight();
}
