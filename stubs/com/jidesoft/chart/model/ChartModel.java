// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

/**
 * The points of one series. getPoint may return null for a point that is left out; it still
 * counts in getPointCount.
 */
public interface ChartModel extends Iterable<Chartable> {

	String getName();

	Chartable getPoint(int index);

	int getPointCount();

	/**
	 * True when the line closes back from the last point to the first.
	 */
	boolean isCyclical();

	void addChartModelListener(ChartModelListener listener);

	void removeChartModelListener(ChartModelListener listener);
}
