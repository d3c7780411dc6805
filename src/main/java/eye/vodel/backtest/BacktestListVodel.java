package eye.vodel.backtest;

import eye.vodel.common.TableVodel;

/**
 * The backtests the user started, with their state, as listed by the backtest server.
 */
public class BacktestListVodel extends TableVodel {

	public BacktestListVodel() {
		// Every backtest list passes the same fixed string to TableVodel.
		super("backtests");
	}

}
