// Stand-in for com.jidesoft.chart.render, written from the project's call sites only.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Draws a bar in the bar colour of the point's style with a bevelled edge, lighter at the top and
 * left and darker at the bottom and right, so it looks raised. The edge is at most a quarter of
 * the bar's width or height; a rolled-over bar is drawn lighter.
 */
public class RaisedBarRenderer implements BarRenderer {

	private int edgeSize = 4;

	public RaisedBarRenderer() {
	}

	public void setEdgeSize(int edgeSize) {
		this.edgeSize = edgeSize;
	}

	@Override
	public Shape renderBar(Graphics g, Chart chart, ChartModel model, Chartable point, boolean rollover,
			Rectangle bar) {
		Graphics2D g2 = (Graphics2D) g;
		Color color = chart.getPointStyle(model, point).getBarColor();
		if (rollover) {
			color = color.brighter();
		}
		g2.setColor(color);
		g2.fill(bar);

		int e = Math.min(edgeSize, Math.min(bar.width, bar.height) / 4);
		if (e > 0) {
			int x0 = bar.x, y0 = bar.y, x1 = bar.x + bar.width, y1 = bar.y + bar.height;
			g2.setColor(color.brighter());
			g2.fill(new Polygon(new int[] { x0, x1, x1 - e, x0 + e, x0 + e, x0 },
					new int[] { y0, y0, y0 + e, y0 + e, y1 - e, y1 }, 6));
			g2.setColor(color.darker());
			g2.fill(new Polygon(new int[] { x1, x1, x0, x0 + e, x1 - e, x1 - e },
					new int[] { y0, y1, y1, y1 - e, y1 - e, y0 + e }, 6));
		}
		return bar;
	}
}
