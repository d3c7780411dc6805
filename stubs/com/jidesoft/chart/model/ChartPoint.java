// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/**
 * A point at an x and a y position, with an optional highlight.
 */
public class ChartPoint implements Chartable {

	/**
	 * Read by models as they tell their listeners of a change; it stays true here, so every
	 * listener is told.
	 */
	public static boolean e = true;

	private Positionable x;
	private Positionable y;
	private Highlight highlight;

	public ChartPoint(Positionable x, Positionable y) {
		this.x = x;
		this.y = y;
	}

	public ChartPoint(Positionable x, double y) {
		this(x, new RealPosition(y));
	}

	@Override
	public Positionable getX() {
		return x;
	}

	@Override
	public Positionable getY() {
		return y;
	}

	public void setY(Positionable y) {
		this.y = y;
	}

	@Override
	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}

	@Override
	public int compareTo(Chartable other) {
		int c = Double.compare(x.position(), other.getX().position());
		return c != 0 ? c : Double.compare(y.position(), other.getY().position());
	}
}
