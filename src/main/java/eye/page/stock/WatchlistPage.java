package eye.page.stock;

import eye.prop.OpType;
import eye.service.stock.TickerService;
import eye.transfer.EyeType;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * A watchlist (WatchlistControl): the stocks bought (whitelist) and never to buy (blacklist), and
 * the screeners whose picks are bought (inFilters) or never bought (outFilters). Its update
 * answers with the watched stocks and their trading signals.
 */
public class WatchlistPage extends HasWatchMapPage<WatchSummaryVodel> {

	/** whether watchlists offer to be followed with the trading simulator */
	public static boolean FOLLOW_WITH_SIMULATOR = true;

	public TickerListVodel blacklist;
	public RefListVodel inFilters;
	public RefListVodel outFilters;

	public WatchlistPage() {
		dataPath = "Watchlist";
		setInitialDocks("Overview Results");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.watchlist;
	}

	@Override
	public boolean isInPast() {
		// Never in the past: a watchlist's signals are for trading now.
		return false;
	}

	@Override
	public void neverBuy(String ticker) {
		// ticker is a ticker id. The value change is fired here, after the add.
		blacklist.addValue(TickerService.get().getTickerById(ticker));
		blacklist.maybeFireValueChange(false);
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		blacklist = add(new TickerListVodel("blacklist"));
		blacklist.setLabel("Stocks I never buy");
		blacklist.emptyText = "click to blacklist stocks...";
		blacklist.setToolTip("<HTML><h3>Stocks never to buy</h3> Click to add/remove stocks");

		inFilters = add(new RefListVodel("inFilters", EyeType.pickFilter));
		inFilters.setLabel("Buy from these screeners");
		inFilters.emptyText = "click to add stock screeners...";

		outFilters = add(new RefListVodel("outFilters", EyeType.pickFilter));
		outFilters.setLabel("Never buy from these screeners");
		outFilters.emptyText = "click to add stock screeners...";

		// The watch map is made after the lists.
		tickers = add(new WatchMapVodel("tickers"));
	}

	@Override
	protected void createStrategy() {
		super.createStrategy();
		// onNewRecord adds the filter term under this root.
		screenRoot = new RootTermVodel("root", Ops.WATCHLIST_ROOT.getLabel(), null, Ops.WATCHLIST_ROOT);
		strategy.add(screenRoot);
	}

	@Override
	protected FilterSummaryVodel createSummary() {
		return new WatchSummaryVodel();
	}

	/**
	 * a new watchlist buys the stocks matching its filter; one made to follow screeners (onCreate
	 * filled inFilters) buys their picks and starts without a filter, so it can be saved at once
	 */
	@Override
	protected void onNewRecord() {
		// inFilters is filled before this runs when the watchlist was made to follow screeners.
		if (!inFilters.getValue().isEmpty()) {
			super.onNewRecord();
			return;
		}
		ValueTermVodel filter = new ValueTermVodel(OpType.boolOp);
		filter.setName("filter");
		filter.setToolTip("Filter used to determine if a security should be watched");
		filter.setLocal(false);
		screenRoot.add(filter);
		// super.onNewRecord runs after the filter is added, so the new record starts with the
		// filter in place.
		super.onNewRecord();
	}

}
