// Stand-in for com.jidesoft.chart.render, written from the project's call sites only.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPointOHLC;
import com.jidesoft.chart.model.Chartable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Draws OHLC points as candles: a wick from low to high and a body from open to close, as wide
 * as the point's width in x units, in the point colour of the point's style (so a highlight
 * style colours the candle). Other points are drawn as circles.
 */
public class CandlestickPointRenderer extends DefaultPointRenderer {

	public CandlestickPointRenderer() {
	}

	@Override
	public Shape renderPoint(Graphics g, Chart chart, ChartModel model, Chartable point, boolean selected,
			boolean rollover, boolean highlighted, int px, int py) {
		if (!(point instanceof ChartPointOHLC)) {
			return super.renderPoint(g, chart, model, point, selected, rollover, highlighted, px, py);
		}
		ChartPointOHLC candle = (ChartPointOHLC) point;
		Axis yAxis = chart.getYAxis(model);
		double x = candle.getX().position();
		double half = candle.getWidth() / 2;
		Point left = chart.calculatePixelPoint(new Point2D.Double(x - half, candle.getOpen()), yAxis);
		Point right = chart.calculatePixelPoint(new Point2D.Double(x + half, candle.getClose()), yAxis);
		int yHigh = chart.calculatePixelPoint(new Point2D.Double(x, candle.getHigh()), yAxis).y;
		int yLow = chart.calculatePixelPoint(new Point2D.Double(x, candle.getLow()), yAxis).y;

		int bodyX = Math.min(left.x, right.x);
		int bodyWidth = Math.max(1, Math.abs(right.x - left.x));
		int bodyY = Math.min(left.y, right.y);
		int bodyHeight = Math.max(1, Math.abs(right.y - left.y));

		Graphics2D g2 = (Graphics2D) g;
		Color color = chart.getPointStyle(model, point).getPointColor();
		g2.setStroke(new BasicStroke(rollover || selected ? 2 : 1));
		g2.setColor(color.darker());
		g2.drawLine(px, yHigh, px, yLow);
		g2.setColor(color);
		g2.fillRect(bodyX, bodyY, bodyWidth, bodyHeight);
		g2.setColor(color.darker());
		g2.drawRect(bodyX, bodyY, bodyWidth, bodyHeight);
		return new Rectangle(bodyX, Math.min(yHigh, bodyY), bodyWidth + 1,
				Math.max(yLow, bodyY + bodyHeight) - Math.min(yHigh, bodyY) + 1);
	}
}
