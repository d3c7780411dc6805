// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

import com.jidesoft.chart.model.Highlight;

import java.awt.Color;

/**
 * A predefined colour that also names a highlight, so points can be marked with it and a chart
 * can register a style for that highlight.
 */
public class ChartColor extends Color {

	public static final ChartColor red = new ChartColor("red", 220, 40, 40);

	private final Highlight highlight;

	private ChartColor(String name, int r, int g, int b) {
		super(r, g, b);
		highlight = new Highlight(name);
	}

	public Highlight getHighlight() {
		return highlight;
	}
}
