// Stand-in for com.jidesoft.chart.render, written from the project's call sites only.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Graphics;
import java.awt.Shape;

/**
 * Draws one point of a model at its pixel position. The returned shape is where the point can be
 * hit with the mouse; null means it cannot.
 */
public interface PointRenderer {

	Shape renderPoint(Graphics g, Chart chart, ChartModel model, Chartable point, boolean selected,
			boolean rollover, boolean highlighted, int px, int py);
}
