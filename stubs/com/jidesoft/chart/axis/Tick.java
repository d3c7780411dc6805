// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

/**
 * A marked position on an axis with its label. Time axes give positions in epoch milliseconds.
 */
public class Tick {

	private final double position;
	private final String label;

	public Tick(double position, String label) {
		this.position = position;
		this.label = label;
	}

	public double getPosition() {
		return position;
	}

	public String getLabel() {
		return label;
	}
}
