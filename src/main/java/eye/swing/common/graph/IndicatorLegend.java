package eye.swing.common.graph;

import com.jidesoft.chart.Drawable;
import com.jidesoft.chart.LegendItem;

import eye.client.yaml.TimeOffsetTableModel;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.util.StringUtil;
import eye.vodel.common.graph.TimeIndicator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JLabel;

/**
 * The legend entry for the indicators of a time chart: it names each indicator in its color, and
 * draws each indicator's periods as translucent bands over the chart.
 */
public class IndicatorLegend extends LegendItem {

	private final TimeChartView view;

	public IndicatorLegend(TimeChartView view) {
		super("Indicators");
		this.view = view;
	}

	/**
	 * Lists the indicators, each behind a swatch of its color, with their descriptions as the
	 * tooltip.
	 */
	public void customizeLabel(JLabel label) {
		StringBuilder text = new StringBuilder("<HTML>");
		StringBuilder tip = new StringBuilder("<HTML>");
		for (TimeIndicator indicator : view.getVodel().indicators) {
			// Alpha is dropped so the swatch reads clearly even when the band color is
			// translucent.
			String color = Colors.getHTML(opaque(indicator.color));
			// A full block character serves as the swatch, then the label.
			text.append("<font color=" + color + ">&#9608;</font>&nbsp;" + indicator.label + "&nbsp;&nbsp; ");
			tip.append("<b>" + indicator.label + "</b>");
			if (StringUtil.hasContent(indicator.description)) {
				tip.append(": " + indicator.description);
			}
			tip.append("<br>");
		}
		label.setText(text.toString());
		label.setToolTipText(tip.toString());
		label.setFont(Styles.Fonts.lineLabel);
	}

	/**
	 * Puts the bands on the view's current chart, unless the view suppresses indicators. Each row
	 * of an indicator's source is one period, from its column 0 to its column 1 (epoch
	 * milliseconds).
	 */
	public void init() {
		// A suppressed view gets no drawable at all.
		if (view.supressIndicators) {
			return;
		}
		final TimeChart chart = view.chart;
		chart.addDrawable(new Drawable() {
			@Override
			public void draw(Graphics2D g) {
				// Screen y grows downward, so the top is the y start minus the chart height.
				int left = chart.getXStart();
				int right = left + chart.getChartWidth();
				int bottom = chart.getYStart();
				int top = bottom - chart.getChartHeight();
				// Indicators are read at each paint, so a changed list shows on the next repaint
				// without re-adding.
				for (TimeIndicator indicator : view.getVodel().indicators) {
					TimeOffsetTableModel source = indicator.source;
					g.setColor(indicator.color);
					for (int r = 0; r < source.getRowCount(); r++) {
						Long start = source.getValueAt(r, 0);
						Long end = source.getValueAt(r, 1);
						// Rows missing either end are skipped.
						if (start == null || end == null) {
							continue;
						}
						// Bands are clipped to the plot area; a period wholly outside or of zero
						// width draws nothing.
						int x1 = Math.max(left, xPixel(chart, start));
						int x2 = Math.min(right, xPixel(chart, end));
						if (x2 > x1) {
							g.fillRect(x1, top, x2 - x1, bottom - top);
						}
					}
				}
			}
		});
		// Repaints so the new bands appear at once.
		chart.update();
	}

	private static int xPixel(TimeChart chart, long time) {
		// Only x is used; the y of 0 does not matter.
		return chart.calculatePixelPoint(new Point2D.Double(time, 0), chart.getYAxis()).x;
	}

	private static Color opaque(Color c) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue());
	}
}
