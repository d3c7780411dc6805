package eye.swing.common.graph;

import eye.swing.widget.EyeBorderPanel;

/**
 * Shows the security of a stock chart as daily candles (open, high, low, close), each candle as
 * wide as its day's volume allows.
 */
public class CandlestickSlave extends TimeChartSlave {

	private CandlestickChart chart;

	public CandlestickSlave(StockChartView view) {
		super(view, view.vodel.getLabel() + " Candlesticks", "candlestick-icon");
		DEBUG = false;
	}

	/** The chart is disabled while out of date */
	@Override
	public void setOutOfDate(boolean b) {
		super.setOutOfDate(b);
		// The chart is null until the first update.
		if (chart != null) {
			chart.setEnabled(!b);
		}
	}

	@Override
	protected String getSlaveToolTip() {
		return "<HTML>Daily prices as candles: green when the close is above the open, red otherwise";
	}

	@Override
	protected void update() {
		// Each update throws away the old panel and chart and builds new ones.
		removeAll();
		content = new EyeBorderPanel();
		chart = new CandlestickChart();
		// The chart spans the table's whole date range, first to last date.
		chart.configureChart(model, model.getFirstDate(), model.getLastDate());
		content.center(chart);
		add(content);
	}
}
