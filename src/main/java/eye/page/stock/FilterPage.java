package eye.page.stock;

import eye.client.yaml.StrategyDatum;
import eye.transfer.EyeRecord;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;

/**
 * A page whose strategy picks securities: it shows them in a ticker map, backtests them under its
 * trading rules and opens a stock pick page for the selected one.
 */
public abstract class FilterPage<GSummary extends FilterSummaryVodel> extends DataEditorPage<GSummary> {

	/** the securities the page picks; subclasses create it */
	public TickerMapVodel tickers;

	public BacktestVodel backtest;

	public TradingRulesVodel trading;

	/** the security shown in the map's popup */
	public SecVodel currentSec;

	/** tab last chosen in the map's popup, so the next popup opens on it */
	public int popupTabIndex;

	/** the stock pick page opened from this page, while it follows this page */
	public StockPickPage slavePick;

	/** the root term that picks the securities; subclasses create it */
	public RootTermVodel screenRoot;

	/**
	 * After positions change, the home page shows them only when it is loaded again.
	 */
	public void accountNeedsReload() {
		NavService.get().getHome().updateOnReload = true;
	}

	@Override
	public ToolTreeVodel ensureControlTree() {
		return Env.ensureGlobal(FilterControlTreeVodel.class);
	}

	/** the map whose rows the stock pick pages step through */
	public TickerMapVodel getPrimaryTickers() {
		return tickers;
	}

	public RefVodel getTradingModel() {
		return trading.tradingModel;
	}

	/** whether backtest results are loaded */
	public boolean isBacktested() {
		// A chart with no rows counts as not backtested.
		return backtest.chart.getSource().getRowCount() > 0;
	}

	/** whether the strategy scores the securities with a "score" term of its own */
	public boolean isScoreCustom() {
		TermVodel score = Env.get("score");
		// An empty score term counts as no custom score.
		return score != null && !score.isEmpty();
	}

	/** a stock pick page for the selected security, traded like this page */
	public abstract StockPickPage prepareForStockPick();

	/** a loaded backtest holds data for the dates loaded with it, as a backtest just run does */
	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		backtest.chart.range.replaceDataRange();
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		// trading and backtest are made here, so they are null until createScaffold has run.
		trading = add(new TradingRulesVodel());
		backtest = add(new BacktestVodel());
		currentSec = add(new SecVodel(true));
		// the security a map's popup shows: picking one leaves the results as they are
		currentSec.setIgnoreForOutOfDate(true);
	}

	@Override
	protected void createStrategy() {
		strategy = add(new StrategyVodel());
		// Marked saved, so the strategy is written with the page record.
		strategy.saved = true;
	}

	/** writes the page's variables into a trading model record */
	protected void prepareStockPickRecord(EyeRecord data) {
		for (RootTermVodel root : strategy.getRootTerms()) {
			// Only variable roots are written; the other root terms are left out of the record.
			if (root.isVarRoot()) {
				StrategyDatum.saveRootTerm(strategy, data, root);
			}
		}
	}

}
