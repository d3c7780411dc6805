// Stand-in for com.macrofocus.interval, written from the project's call sites only.
package com.macrofocus.interval;

/**
 * An interval of doubles from start to end.
 */
public class OpenInterval {

	private final double start;
	private final double end;

	public OpenInterval(double start, double end) {
		this.start = start;
		this.end = end;
	}

	public double getStart() {
		return start;
	}

	public double getEnd() {
		return end;
	}

	public double getExtent() {
		return end - start;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + "]";
	}
}
