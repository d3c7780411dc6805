// Stand-in for com.jidesoft.chart.fit, written from the project's call sites only.
package com.jidesoft.chart.fit;

/**
 * A polynomial c0 + c1 x + c2 x^2 + ... from its coefficients, lowest power first.
 */
public class Polynomial {

	private final double[] coefficients;

	public Polynomial(double[] coefficients) {
		this.coefficients = coefficients.clone();
	}

	public double eval(double x) {
		double y = 0;
		for (int i = coefficients.length - 1; i >= 0; i--) {
			y = y * x + coefficients[i];
		}
		return y;
	}
}
