package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.UserException;
import eye.vodel.Vodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.Date;

/**
 * Results of backtesting a page: the growth chart and the map of the positions held. The server
 * answers a backtest with the chart table under "backtestGraph" and the positions under
 * "backtestMap".
 */
public class BacktestVodel extends Vodel {

	public final TimeChartVodel chart;
	public final BackMapVodel map;

	public BacktestVodel() {
		setLabel("Backtest");
		// five years up to today, until the user picks other dates
		Date end = DateUtil.getPureDate();
		Date start = DateUtil.addYears(end, -5);
		chart = add(TimeChartVodel.createGraph("backtestGraph", "Backtest", start, end));
		chart.setType("BackChart");
		map = add(new BackMapVodel("backtestMap", this));
	}

	/**
	 * Checks that a backtest reply holds a chart with at least one row and the positions table.
	 */
	public void validate(EyeRecord backtest) {
		EyeTable graph = backtest.require(chart.getName());
		backtest.require(map.getName());
		graph.init();
		// A reply with an empty chart fails with a UserException naming the record.
		if (graph.getRowCount() == 0) {
			throw new UserException("The backtest of " + backtest.getLabel() + " has no results", true);
		}
	}

}
