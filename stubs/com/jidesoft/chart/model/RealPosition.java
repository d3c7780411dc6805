// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/**
 * A plain number as a position on an axis.
 */
public class RealPosition implements Positionable {

	private final double position;

	public RealPosition(double position) {
		this.position = position;
	}

	@Override
	public double position() {
		return position;
	}

	@Override
	public int compareTo(Positionable other) {
		return Double.compare(position, other.position());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RealPosition && Double.compare(position, ((RealPosition) o).position) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(position);
	}

	@Override
	public String toString() {
		return String.valueOf(position);
	}
}
