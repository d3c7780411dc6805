/*
 * Draws the ScatterPoints in chartModel either as translucent circles or, once the point size
 * reaches the label threshold, as their text labels. The point size shrinks as more points are
 * shown. configureChart reads chartModel, so subclasses must set chartModel before calling it.
 * With at least 10 points it also overlays a fitted cubic line. A zoom listener resizes points
 * from the count that is still visible, so zooming in can switch the display from circles to
 * labels.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.event.ChartSelectionEvent;
import com.jidesoft.chart.event.ZoomListener;
import com.jidesoft.chart.fit.PolynomialFitter;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.render.DefaultPointRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Range;
import com.jidesoft.utils.ColorUtils;

import eye.service.ServiceEnv;
import eye.swing.Colors;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

/**
 * A scatter chart
 */
public abstract class ScatterChart extends XYChart {


	/**
	 * Opacity from 0 to 1 of the filled circles; it is read only when configureChart builds the
	 * composite.
	 */
	public float alpha=.4f;
	private int pointSize;
	public ScatterChartModel chartModel;
	/**
	 * Scaled size at or above which labels are drawn instead of circles. With the default of 8,
	 * the sizes 20, 12 and 8 all give labels, and only 50 or more points (size 6) give circles.
	 */
	private int labelThreshold;
	public ChartModel fittedLine;

	public ScatterChart() {
		setLabelThreshhold(8);
	}

	@Override
	public void configureChart(final Axis xAxis, final Axis yAxis, final EyeTableModel model) {
		super.configureChart(xAxis, yAxis, model);
		final AlphaComposite alphaComposite =
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		setPointRenderer(new DefaultPointRenderer() {

			@Override
			public Shape renderPoint(final Graphics g, final Chart c,
					final ChartModel model, final Chartable chartable,
					final boolean selected, final boolean rollover,
					final boolean highlighted, final int px, final int py) {
				final Graphics2D g2d = (Graphics2D) g;
				final ScatterPoint point = (ScatterPoint) chartable;
				if (pointSize < labelThreshold) {
					g2d.setColor(point.color);
					g2d.setComposite(alphaComposite);
					// Centers the circle on the data point, e.g. a size of 6 puts its corner 3
					// pixels up and left.
					final int ao2 = pointSize / 2;
					final int oval_x = px - ao2;
					final int oval_y = py - ao2;
					g2d.fillOval(oval_x, oval_y, pointSize, pointSize);
					// Outlines only circles larger than a scaled 5 pixels, in the point's darker
					// color.
					if (pointSize > Sizes.scale(5)) {

						g2d.setColor(point.darker);
						g2d.drawOval(oval_x, oval_y, pointSize, pointSize);
					}
				} else {
					// The label uses a color derived from the point's color and the larger font
					// when the size is above a scaled 15 (fewer than 20 points); it is centered
					// horizontally on px with its baseline at py.
					g2d.setColor(ColorUtils.getDerivedColor(point.color, .3f));
					final FontRenderContext frc = g2d.getFontRenderContext();

					GlyphVector gv;
					if (pointSize > Sizes.scale(15)) {
						gv = Styles.Fonts.scatterChartLabel
								.createGlyphVector(frc, point.label);
					} else {
						gv = Styles.Fonts.scatterChartLabelMicro.createGlyphVector(frc,
								point.label);
					}
					g2d.drawGlyphVector(gv,
							px - (int) gv.getLogicalBounds().getWidth() / 2, py);
				}
				return null;
			}
		});
		// The first size comes from the total point count; zooming later uses only the visible
		// count.
		adjustSize(chartModel.getPointCount());
		final ChartStyle chartStyle = createChartStyle();
		addModel(chartModel, chartStyle);

		// At 10 or more points, fits a degree-3 polynomial over the x axis output range with 100
		// samples; any failure is reported and not rethrown, so the chart still shows.
		if (chartModel.getPointCount() > 9) {
			try {
				final PolynomialFitter fitter = new PolynomialFitter(3);
				fittedLine = fitter.performRegression("Cubic", chartModel,
						xAxis.getOutputRange(), 100);
				final ChartStyle p = (new ChartStyle(Color.blue, false, true));
				addModel(fittedLine, p);
			} catch (final Throwable t) {
				ServiceEnv.adminReport(t);
			}
		} else {
			fittedLine = null;
		}

		// Pan and zoom are added only for auto-ranging charts.
		if (isAutoRanging()) {
			addPan();
			addZoom();
		}

		zoomer.addZoomListener(new ZoomListener() {
			@Override
			public void zoomChanged(final ChartSelectionEvent e) {
				adjustSize(getVisibleValues());
			}
		});

	}

	/**
	 * @param opacity
	 *            - 0 (invisible) to 1 (opaque)
	 */
	public void configureChart(final Axis xAxis, final Axis yAxis,
			final EyeTableModel model, final float opacity) {
		alpha = opacity;
		configureChart(xAxis, yAxis, model);
	}

	public void setLabelThreshhold(final int threshold) {
		this.labelThreshold = Sizes.scale(threshold);
	}

	protected ChartStyle createChartStyle() {

		final ChartStyle chartStyle = new ChartStyle(Colors.alertBorder,
				PointShape.CIRCLE);
		chartStyle.setPointsVisible(true);
		chartStyle.setPointSize(Sizes.scale(30));
		return chartStyle;
	}

	@Override
	protected void doRightContext(final MouseEvent e) {
		//nothing
	}

	/**
	 * Fewer points get bigger marks, e.g. 25 points give a scaled 12.
	 */
	private void adjustSize(final int size) {
		if (size < 20) {
			pointSize = Sizes.scale(20);
		} else if (size < 30) {
			pointSize = Sizes.scale(12);
		} else if (size < 50) {
			pointSize = Sizes.scale(8);
		} else {
			pointSize = Sizes.scale(6);
		}
	}

	/**
	 * @return # of points in the range shown (which may be zoomed)
	 */
	private int getVisibleValues() {
		// Counts points whose x and y both fall inside the current axis ranges.
		int visCount = 0;
		final Range xRange = getXAxis().getRange();
		final Range yRange = getYAxis().getRange();
		for (int i = 0; i < chartModel.getPointCount(); i++) {
			final ScatterPoint p = chartModel.getPoint(i);
			if (xRange.contains(p.getX().position())
					&& yRange.contains(p.getY().position())) {
				visCount++;
			}
		}
		return visCount;
	}
}
