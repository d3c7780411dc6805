// Stand-in for com.jidesoft.chart.style, written from the project's call sites only.
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * How a chart draws one model: whether it shows a line, points and bars, and their colour and
 * size. The chart keeps the style object it was given, so later changes show on the next paint.
 */
public class ChartStyle {

	private Color lineColor;
	private Color pointColor;
	private Color barColor;
	private boolean linesVisible;
	private boolean pointsVisible;
	private boolean barsVisible;
	private int lineWidth = 1;
	private Stroke lineStroke;
	private int pointSize = 8;
	private double barWidthProportion = .6;

	/**
	 * A black line.
	 */
	public ChartStyle() {
		this(Color.black);
	}

	/**
	 * A line in the given colour; points and bars take the same colour once shown.
	 */
	public ChartStyle(Color color) {
		this(color, false, true);
	}

	/**
	 * Points in the given colour and no line. Circles are the one point shape drawn.
	 */
	public ChartStyle(Color color, PointShape shape) {
		// The shape is ignored in this stub, so points are circles; JIDE draws the given shape.
		this(color, true, false);
	}

	public ChartStyle(Color color, boolean pointsVisible, boolean linesVisible) {
		lineColor = color;
		pointColor = color;
		barColor = color;
		this.pointsVisible = pointsVisible;
		this.linesVisible = linesVisible;
	}

	public ChartStyle withBars() {
		barsVisible = true;
		return this;
	}

	public ChartStyle withPoints() {
		pointsVisible = true;
		return this;
	}

	public boolean isLinesVisible() {
		return linesVisible;
	}

	public void setLinesVisible(boolean linesVisible) {
		this.linesVisible = linesVisible;
	}

	public boolean isPointsVisible() {
		return pointsVisible;
	}

	public void setPointsVisible(boolean pointsVisible) {
		this.pointsVisible = pointsVisible;
	}

	public boolean isBarsVisible() {
		return barsVisible;
	}

	public void setBarsVisible(boolean barsVisible) {
		this.barsVisible = barsVisible;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	public Color getPointColor() {
		return pointColor;
	}

	public Color getBarColor() {
		return barColor;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	/**
	 * The stroke set with setLineStroke, or else a plain stroke of the line width.
	 */
	public Stroke getLineStroke() {
		return lineStroke != null ? lineStroke : new BasicStroke(lineWidth);
	}

	public void setLineStroke(Stroke lineStroke) {
		this.lineStroke = lineStroke;
	}

	public int getPointSize() {
		return pointSize;
	}

	public void setPointSize(int pointSize) {
		this.pointSize = pointSize;
	}

	/**
	 * The part of its slot a bar fills when bars are not grouped.
	 */
	public double getBarWidthProportion() {
		return barWidthProportion;
	}

	public void setBarWidthProportion(double barWidthProportion) {
		this.barWidthProportion = barWidthProportion;
	}
}
