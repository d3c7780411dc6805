package eye.page.stock;

import eye.client.service.ClientAuthService;
import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.page.Env;

/**
 * The home page of an account: the signals of all its watchlists and its positions in one map,
 * and the backtests running in the background. It has no record of its own; its update
 * (HoldingControl/update) answers with the account's map.
 */
public class HoldingPage extends HasWatchMapPage<FilterSummaryVodel> {

	/**
	 * Logs in with the given account: the current session is closed, the account is remembered
	 * for the new authentication service, and the home page is opened, which fetches the
	 * account's preferences.
	 */
	public static void configureAccount(String name, String password) {
		// With no current env there is no session to close.
		if (Env.get() != null) {
			Env.get().logOut(false);
		}
		ClientAuthService.configure(name, password);
		new HoldingPage().run();
	}

	public BacktestListVodel backtests;

	public HoldingPage() {
		dataPath = "Holding";
		setInitialDocks("Overview Results");
	}

	private static WatchMapVodel createMap() {
		WatchMapVodel map = new WatchMapVodel("tickers");
		map.setType("HoldingMap");
		// The map's rows are limited by its own filter, which is where the portfolio goes.
		map.getSource().setRowFilter(map.filter);
		return map;
	}

	/**
	 * The map is made with the page's env, before its services start: the page is current while
	 * they start, and a log in's Simulator loads its portfolio into the map's filter then.
	 */
	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		tickers = createMap();
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.holding;
	}

	@Override
	public boolean isInPast() {
		// The holdings are those of the present, never of a past date.
		return false;
	}

	/** the account's holdings are always there, so the page is updated as soon as it shows */
	@Override
	public boolean isNewRecord() {
		return false;
	}

	/**
	 * The signal sent to the server blacklists the security in the watchlist of its row; the home
	 * page keeps no list of its own.
	 */
	@Override
	public void neverBuy(String ticker) {
	}

	@Override
	public boolean shouldSave() {
		return false;
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		// Reuses the map made in conf unless it already has a parent; a map already placed gets a
		// fresh one instead.
		tickers = add(tickers.getParent() == null ? tickers : createMap());
		backtests = add(new BacktestListVodel());
	}

	@Override
	protected FilterSummaryVodel createSummary() {
		FilterSummaryVodel summary = new FilterSummaryVodel("Home");
		// Label and description are fixed, so the user cannot edit them.
		summary.labelBox.setReadOnly(true);
		summary.description.setReadOnly(true);
		summary.description.setValue("The signals of your watchlists and your positions", false);
		return summary;
	}

	@Override
	protected void onNewRecord() {
		EqClientAuthService auth = EqClientAuthService.get();
		// Without a logged-in account or its label, the page label is left as it is.
		if (auth.myAccount != null && auth.myAccount.recordLabel != null) {
			setLabel(auth.myAccount.recordLabel);
		}
		super.onNewRecord();
	}

}
