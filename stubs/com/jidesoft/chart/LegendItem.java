// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;

/**
 * One entry of a legend: a chart model, or a line of text such as a header.
 */
public class LegendItem {

	private final ChartModel model;
	private final String label;

	public LegendItem(ChartModel model) {
		this.model = model;
		this.label = model.getName();
	}

	public LegendItem(String label) {
		this.model = null;
		this.label = label;
	}

	/**
	 * The model shown, or null for a text entry.
	 */
	public ChartModel getModel() {
		return model;
	}

	public String getLabel() {
		return label;
	}
}
