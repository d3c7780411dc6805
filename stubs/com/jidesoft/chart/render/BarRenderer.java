// Stand-in for com.jidesoft.chart.render, written from the project's call sites only.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Draws the bar of one point into the given pixel bounds. The returned shape is where the bar can
 * be hit with the mouse; null means it cannot.
 */
public interface BarRenderer {

	Shape renderBar(Graphics g, Chart chart, ChartModel model, Chartable point, boolean rollover, Rectangle bar);
}
