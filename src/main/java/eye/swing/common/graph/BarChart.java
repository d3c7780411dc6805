/*
 * An abstract bar chart that keeps one data model per colour string, each model with its own bar
 * style. ensureModel creates models on demand, and render adds every stored model to the chart in
 * creation order. configureChart sets up panning, horizontal-only zoom, raised grouped bars and a
 * line at zero, then calls render.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.LineMarker;
import com.jidesoft.chart.Orientation;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.render.RaisedBarRenderer;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BarChart extends EyeChart {

	/**
	 * Keyed by the colour string given to ensureModel; the linked map keeps insertion order for
	 * render.
	 */
	HashMap<String, BarModel> models = new LinkedHashMap<String, BarModel>();

	@Override
	public void configureChart(Axis xAxis, Axis yAxis) {
		super.configureChart(xAxis, yAxis);
		onlyHorizontalZoom = true;
		
			addPan();

		addZoom();
		
		final RaisedBarRenderer barRenderer = new RaisedBarRenderer();
		barRenderer.setEdgeSize(12);
		setBarRenderer(barRenderer);
		setRolloverEnabled(true);
		setBarsGrouped(true);
		setBarGroupGapProportion(.4);
		addDrawable(new LineMarker(this, Orientation.horizontal, 0, Color.darkGray));
		
		render();
	}

	public ChartStyle createStyle(final Color c) {
		final ChartStyle style = new ChartStyle(c);
		style.setLinesVisible(false);
		style.setPointsVisible(false);
		style.setBarsVisible(true);
		style.setBarWidthProportion(.6);
		style.withBars();
		return style;
	}

	/**
	 * Returns the model already stored for this colour, or creates one. The string must be
	 * readable by Color.decode, for example #FF0000, or the BarModel constructor throws
	 * NumberFormatException.
	 */
	public DefaultChartModel ensureModel(final String dcolor) {
		String key = dcolor;
		BarModel model = models.get(key);
		if (model != null)
			return model;
		model = new BarModel(dcolor);
		models.put(key, model);
		return model;
	}

	public void render() {
		for (BarModel m : models.values()) {
			addModel(m, m.style);
		}
	}

	/**
	 * Rounds to two decimals: 3.14159 times 100 is 314.159, which rounds to 314, and dividing by
	 * 100 gives 3.14.
	 */
	public double round(final double n) {
		final double rounded = java.lang.Math.round(n * (double) 100)
				/ (double) 100;

		return rounded;

	}

	public static class BarPoint extends ChartPoint {
		public double score;
		public String label;
		public Color color;

		public BarPoint(final ChartCategory cat, final double y) {
			super(cat, y);
			// score keeps the bar value as given, and label is what toString shows.
			score = y;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public class BarModel extends DefaultChartModel {
		ChartStyle style;

		BarModel(final String color) {
			super();
			style = createStyle(Color.decode(color));
		}

		@Override
		public Chartable getPoint(final int i) {
			return super.getPoint(i);
		}

	}

}
