// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

/**
 * A candle: open, high, low and close at an x position, with a width in x units. Its y position is
 * the close.
 */
public class ChartPointOHLC extends ChartPoint {

	private final double width;
	private final double open;
	private final double high;
	private final double low;
	private final double close;

	public ChartPointOHLC(double x, double width, double open, double high, double low, double close) {
		super(new RealPosition(x), new RealPosition(close));
		this.width = width;
		this.open = open;
		this.high = high;
		this.low = low;
		this.close = close;
	}

	public double getWidth() {
		return width;
	}

	public double getOpen() {
		return open;
	}

	public double getHigh() {
		return high;
	}

	public double getLow() {
		return low;
	}

	public double getClose() {
		return close;
	}
}
