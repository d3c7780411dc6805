// Stand-in for com.jidesoft.chart.fit, written from the project's call sites only.
package com.jidesoft.chart.fit;

import com.jidesoft.chart.model.AnnotatedChartModel;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.range.Range;

/**
 * Least-squares fit of a polynomial of the given degree to the points of a model.
 */
public class PolynomialFitter {

	private final int degree;

	public PolynomialFitter(int degree) {
		this.degree = degree;
	}

	/**
	 * Fits the model's points and returns n points of the fitted curve over the x range.
	 *
	 * @throws IllegalArgumentException when the points cannot fix a curve of this degree
	 */
	public AnnotatedChartModel performRegression(String name, ChartModel model, Range<?> xRange, int n) {
		// x is centred and scaled to about -1..1 while fitting, which keeps the equations well
		// conditioned; the fitted polynomial is in that variable.
		double sum = 0;
		int count = 0;
		for (int i = 0; i < model.getPointCount(); i++) {
			Chartable c = model.getPoint(i);
			if (c != null) {
				sum += c.getX().position();
				count++;
			}
		}
		if (count <= degree) {
			throw new IllegalArgumentException(count + " points cannot fix a curve of degree " + degree);
		}
		final double mean = sum / count;
		double spread = 0;
		for (int i = 0; i < model.getPointCount(); i++) {
			Chartable c = model.getPoint(i);
			if (c != null) {
				spread = Math.max(spread, Math.abs(c.getX().position() - mean));
			}
		}
		final double scale = spread == 0 ? 1 : spread;

		int m = degree + 1;
		double[][] a = new double[m][m + 1];
		for (int i = 0; i < model.getPointCount(); i++) {
			Chartable c = model.getPoint(i);
			if (c == null) {
				continue;
			}
			double u = (c.getX().position() - mean) / scale;
			double y = c.getY().position();
			double[] powers = new double[2 * m - 1];
			powers[0] = 1;
			for (int k = 1; k < powers.length; k++) {
				powers[k] = powers[k - 1] * u;
			}
			for (int r = 0; r < m; r++) {
				for (int k = 0; k < m; k++) {
					a[r][k] += powers[r + k];
				}
				a[r][m] += powers[r] * y;
			}
		}
		final Polynomial fitted = new Polynomial(solve(a));
		Polynomial curve = new Polynomial(new double[] { 0 }) {
			@Override
			public double eval(double x) {
				return fitted.eval((x - mean) / scale);
			}
		};
		return LineFitter.createModel(name, curve, xRange, n);
	}

	/**
	 * Gaussian elimination with partial pivoting on the augmented matrix.
	 */
	private static double[] solve(double[][] a) {
		int m = a.length;
		for (int col = 0; col < m; col++) {
			int pivot = col;
			for (int r = col + 1; r < m; r++) {
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
					pivot = r;
				}
			}
			if (Math.abs(a[pivot][col]) < 1e-12) {
				throw new IllegalArgumentException("the points do not fix a unique curve");
			}
			double[] t = a[col];
			a[col] = a[pivot];
			a[pivot] = t;
			for (int r = col + 1; r < m; r++) {
				double f = a[r][col] / a[col][col];
				for (int k = col; k <= m; k++) {
					a[r][k] -= f * a[col][k];
				}
			}
		}
		double[] x = new double[m];
		for (int r = m - 1; r >= 0; r--) {
			double s = a[r][m];
			for (int k = r + 1; k < m; k++) {
				s -= a[r][k] * x[k];
			}
			x[r] = s / a[r][r];
		}
		return x;
	}
}
