// Stand-in for com.jidesoft.chart.event, written from the project's call sites only.
package com.jidesoft.chart.event;

import com.jidesoft.chart.model.Chartable;

/**
 * A selected point and its index in its model; index -1 means nothing is selected.
 */
public class PointSelection {

	private int index = -1;
	private Chartable selected;

	public PointSelection() {
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Chartable getSelected() {
		return selected;
	}

	public void setSelected(Chartable selected) {
		this.selected = selected;
	}
}
