package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Range;
import com.jidesoft.swing.StyledLabel;

import eye.service.ConnectionService;
import eye.transfer.EyeTableModel;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;

/**
 * Chart model that maps a Column in an EyeTableModel to a line in the Chart.
 * 
 */
public class TimeChartModel extends EyeTableToChartAdapter {
	public TimeChartModel(String columnName, String description, EyeTableModel c) {
		super(columnName, c);
		this.label = description;
	}

	public ChartStyle style;
	public String label;
	public Axis yAxis;
	public Range yRange;
	public StyledLabel legendLabel;
	
	/**
	 * Checks to see if the column was scaled.
	 */
	public boolean isScaled() {
		// In production a failed lookup is logged and treated as not scaled; elsewhere it is
		// rethrown so it is noticed.
		try {
			EyeTableModel source = ((EyeTableModel) getDelegate());
			int col = source.findColumn(getName());
			return source.isScaled(col);
		} catch (Throwable t) {
			if (ConnectionService.get().isProd()) {
				Log.severe(t);
				return false;
			} else {
				throw ExceptionUtil.wrap(t);
			}
		}
	}

	public void kill() {
		// Detaches the table so the model no longer holds onto it.
		setDelegate(null);
	}

	@Override
	public String toString() {
		return label;
	}

}
