// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

/**
 * Told when the points of a chart model change.
 */
public interface ChartModelListener {

	void chartModelChanged();
}
