// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

/**
 * Sets a chart's axis ranges from the data of its models; an auto-ranging chart calls it whenever
 * its models change.
 */
public interface AutoRanger {

	void adjustRanges(Chart chart);
}
