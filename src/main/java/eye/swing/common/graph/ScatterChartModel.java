package eye.swing.common.graph;

import com.jidesoft.chart.model.DefaultChartModel;

import eye.transfer.EyeTableModel;

/**
 * The points of a scatter chart, built from the rows of a table.
 */
public class ScatterChartModel extends DefaultChartModel {

	/** the table the points were computed from */
	public final EyeTableModel source;

	public ScatterChartModel(String name, EyeTableModel source) {
		super(name);
		this.source = source;
	}

	/**
	 * The point's color must be set first: its outline color is derived from it here.
	 */
	public void addPoint(ScatterPoint point) {
		if (point.color != null) {
			// A null color leaves darker unset.
			point.darker = point.color.darker();
		}
		super.addPoint(point);
	}

	@Override
	public ScatterPoint getPoint(int index) {
		// Assumes every point is a ScatterPoint; any other ChartPoint fails the cast.
		return (ScatterPoint) super.getPoint(index);
	}
}
