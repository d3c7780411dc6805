package eye.page.stock;

import eye.service.stock.TickerService;
import eye.transfer.EyeType;

/**
 * Designer of a trading model: buy and sell rules, tried out on one security
 * (TradingModelControl).
 */
public class TradingModelPage extends StrackPage {

	public TradingModelPage() {
		super("TradingModel", null);
		dataPath = "TradingModel";
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.tradingModel;
	}

	@Override
	public String getTradingModelLabel() {
		return getLabel();
	}

	@Override
	protected StrackSummaryVodel createSummary() {
		return new StrackSummaryVodel(getBlankLabel());
	}

	/** a new model is tried out on the given ticker (id or symbol), else on the S&amp;P 500 */
	@Override
	protected void onNewRecord() {
		super.onNewRecord();
		if (getTicker() == null) {
			setTicker("SPY");
		}
		// The ticker is looked up by name only.
		TickerService.Ticker ticker = TickerService.get().getTickerByName(getTicker());
		if (ticker != null) {
			summary.sec.setValue(ticker, false);
		}
		// The default ticker is not a user edit, so a new model starts unchanged.
		setDirty(false);
	}

}
