// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

/**
 * Maps axis values to the scale the axis is drawn on (a log scale, for example) and back. The
 * axis places a value at its transformed position between the transformed ends of its range.
 */
public interface AxisTransform {

	double transform(double value);

	double inverseTransform(double position);
}
