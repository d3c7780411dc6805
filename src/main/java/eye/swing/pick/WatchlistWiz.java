package eye.swing.pick;

import eye.page.stock.EyeRef;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.WatchlistPage;
import eye.swing.stock.PageLoadDialog;
import eye.transfer.EyeType;

/**
 * Guides a new user to a first watchlist: one that buys the picks of a featured stock screener.
 */
public final class WatchlistWiz {

	/**
	 * Asks for one of the featured screeners, then opens a new watchlist that buys its picks.
	 */
	public static void follow() {
		new PageLoadDialog(EyeType.pickFilter, "Select a stock screener to follow") {
			{
				// The dialog opens on the featured screeners.
				filter = "Featured";
			}

			@Override
			protected boolean onLoad(LoadTreeVodel.LoadNode node) {
				followScreener(node.createRef(), node.getName());
				return true;
			}
		}.display();
	}

	/**
	 * The watchlist is named after the screener and lists it among the screeners it buys from, once
	 * the page has created its vodels.
	 */
	private static void followScreener(final EyeRef screener, final String name) {
		final WatchlistPage page = new WatchlistPage();
		// The label uses the trimmed name, so " Value " gives "My Value". The description keeps
		// the name as given.
		page.setLabel("My " + name.trim());
		// This runs once the page has created its vodels. Before that, inFilters and summary do
		// not exist.
		page.onCreate = new Runnable() {
			@Override
			public void run() {
				page.inFilters.addValue(screener);
				page.inFilters.updateLastFired();
				((FilterSummaryVodel) page.summary).description.setValue(
						"<h1> Watchlist following " + name + "</h1>", true);
			}
		};
		NavService.get().goForward(page);
	}

	private WatchlistWiz() {
	}

}
