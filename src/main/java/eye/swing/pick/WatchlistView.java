package eye.swing.pick;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.WatchlistPage;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenuItem;
import eye.swing.widget.MigPanel;

import java.awt.event.ActionEvent;
import java.util.Date;

/**
 * Editor of a watchlist: what it buys (stocks and screeners), what it never buys, its trading
 * rules, and the signals of the watched stocks in the results map. The summary view fills the buy
 * and blacklist tabs.
 */
public class WatchlistView extends FilterView<WatchlistPage> {

	/** tab of the stocks and screeners never bought */
	public MigPanel blacklist;

	/** tab of the stocks bought and the screeners whose picks are bought */
	public MigPanel buy;

	/** the file menu also starts a stock pick from the watchlist */
	@Override
	public void addMenuBarItems(EqMenuBar mb) {
		// super runs first, so fileMenu exists before the item goes into it.
		super.addMenuBarItems(mb);
		new EyeMenuItem("Create new stock pick", fileMenu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				new WatchlistCreateStockPick().run();
			}
		};
	}

	/** a watchlist signals what to trade today */
	@Override
	public void updateAsOf(Date asOf) {
		// The date asked for is ignored. The user is told, and the page is updated for today.
		SwingRenderingService.get().report("A watchlist shows today's signals only");
		updatePage(true);
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		blacklist = null;
		buy = null;
	}

	/** the tabs exist before the summary, rendered with the data, fills them */
	@Override
	protected void doRenderBeforeData() {
		// The dock is set before super.doRenderBeforeData, so it exists while that runs.
		tradingDock = S.docker.north("Trading Rules", "tradingModel.png");
		super.doRenderBeforeData();
		// The tabs are created after super, empty. The summary fills them when it renders with the
		// data.
		buy = subTab("Buy", "Stocks to buy", "watchlist.png",
				"<HTML>The stocks you bought, and the stock screeners whose picks you buy");
		blacklist = subTab("Never Buy", "Stocks never to buy", "delete-icon",
				"<HTML>The stocks you never buy, and the stock screeners whose picks you never buy");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		// The rules are rendered after super has rendered the data, into the dock made before the
		// data.
		renderTradingRules("Trading Rules", "<HTML>Rules for trading the stocks this watchlist buys");
	}

	/** the signals depend on the positions held */
	@Override
	protected void waitingFor() {
		super.waitingFor();
		// The positions are waited for on top of what the filter page waits for.
		ClientPositionService.get().ready();
	}

}
