// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

/**
 * A named mark on a point; the chart draws a highlighted point with the style registered for its
 * highlight. Highlights are equal only to themselves.
 */
public class Highlight {

	private final String name;

	public Highlight(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
