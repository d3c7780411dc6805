package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.RealPosition;

import java.awt.Color;

/**
 * A labelled, colored point of a scatter chart. The outline color darker is set from color when
 * the point is added to its model.
 */
public class ScatterPoint extends ChartPoint {

	public final ScatterChartModel model;
	public String label;
	public Color color;
	/**
	 * Null until the point is added with a color; a color set later does not update it.
	 */
	public Color darker;

	public ScatterPoint(ScatterChartModel model, double x, double y) {
		super(new RealPosition(x), new RealPosition(y));
		this.model = model;
	}
}
