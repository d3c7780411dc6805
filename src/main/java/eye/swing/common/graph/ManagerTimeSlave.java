/*
 * Time-table view labelled with the vodel's label plus " Manager's Report", whose rows come from
 * the parent table model rewritten by AllMonthsStory.report.
 */
package eye.swing.common.graph;

import eye.service.stock.report.AllMonthsStory;
import eye.swing.EyeDock;
import eye.transfer.EyeTableModel;

public class ManagerTimeSlave extends TimeTableSlave {

	public boolean useMonte;
	public EyeDock monteBarChart;

	public ManagerTimeSlave(TimeChartView tcw) {
		super(tcw, tcw.vodel.getLabel() + " Manager's Report", "manager-icon");
		DEBUG = false;
	}

	@Override
	protected EyeTableModel createTableModel() {
		AllMonthsStory monthReport = new AllMonthsStory();
		return new EyeTableModel(monthReport.report(super.createTableModel()));
	}
}
