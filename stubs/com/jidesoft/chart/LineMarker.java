// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * A horizontal line across the plot at a value of the chart's primary y axis.
 */
public class LineMarker implements Drawable {

	private final Chart chart;
	private final double value;
	private final Color color;

	/**
	 * @param orientation horizontal, the one orientation there is
	 */
	public LineMarker(Chart chart, Orientation orientation, double value, Color color) {
		this.chart = chart;
		this.value = value;
		this.color = color;
	}

	@Override
	public void draw(Graphics2D g) {
		int y = chart.calculatePixelPoint(new Point2D.Double(chart.getXAxis().getRange().minimum(), value),
				chart.getYAxis()).y;
		g.setColor(color);
		g.setStroke(new BasicStroke(1));
		g.drawLine(chart.getXStart(), y, chart.getXStart() + chart.getChartWidth(), y);
	}
}
