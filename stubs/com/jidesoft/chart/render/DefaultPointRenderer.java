// Stand-in for com.jidesoft.chart.render, written from the project's call sites only.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * Draws a point as a filled circle of the style's point size and colour; a rolled-over or
 * selected point is drawn a little larger with an outline.
 */
public class DefaultPointRenderer implements PointRenderer {

	public DefaultPointRenderer() {
	}

	@Override
	public Shape renderPoint(Graphics g, Chart chart, ChartModel model, Chartable point, boolean selected,
			boolean rollover, boolean highlighted, int px, int py) {
		Graphics2D g2 = (Graphics2D) g;
		ChartStyle style = chart.getPointStyle(model, point);
		double size = style.getPointSize() + (rollover || selected ? 2 : 0);
		// Always a circle in this stub; JIDE draws the point shape set on the style.
		Ellipse2D circle = new Ellipse2D.Double(px - size / 2, py - size / 2, size, size);
		g2.setColor(style.getPointColor());
		g2.fill(circle);
		if (rollover || selected) {
			g2.setColor(style.getPointColor().darker());
			g2.draw(circle);
		}
		return circle;
	}
}
