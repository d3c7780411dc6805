package eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.AppHarness;
import eye.page.stock.FilterPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.WatchlistPage;
import eye.client.service.stock.ClientPositionService;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.swing.S;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.pick.PickFilterView;
import eye.swing.common.TickerField;
import eye.swing.stock.TickerListView;
import eye.swing.treemap.TickerMapView;
import eye.swing.term.widget.BoxEditor;
import eye.swing.term.widget.TermView;
import eye.service.stock.TickerService;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Watchlists, and orders placed from the treemaps, driven from the program's start against the
 * in-process stand-in as the paid demo account.
 */
@ExtendWith(AppHarness.OnFailure.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WatchlistJobsTest {

	/**
	 * The whole text of the publish item, markup and all. The item is clicked by this text, so a
	 * change to its label needs the same change here.
	 */
	static final String PUBLISH = "<HTML>Publish as Watchlist<br><i> Creates a new watchlist based on this screener";

	static AppHarness app;

	@BeforeAll
	static void start() throws Exception {
		app = AppHarness.startLoggedIn();
	}

	@BeforeEach
	void home() {
		// Each test starts on the home page, where the welcome pad and the home map are found.
		AppHarness.goHome();
	}

	// J25

	@Test
	@Order(1)
	void screenerIsPublishedAsAWatchlistThatBuysItsPicks() {
		PickFilterPage screener = newScreener("Big Caps");
		typeInto("filter", "market cap > 100000000000");
		AppHarness.clickMenu("File", "Save ");
		// A record id and a clean page together mark the save as done.
		AppHarness.waitFor("the screener to be saved", () -> screener.getRecordId() != null && !screener.isDirty());
		// Queued on the event thread so this thread is free to wait for the page the click opens.
		SwingUtilities.invokeLater(() -> AppHarness.click(PUBLISH));
		WatchlistPage watch = app.waitForPage(WatchlistPage.class);
		// the first update saves it: a record of the account, following the screener
		AppHarness.waitFor("the watchlist to be saved", () -> watch.getRecordId() != null);
		assertEquals(screener.getRecordId(), watch.inFilters.getValue().get(0).getRecordId());
		refreshUntilFilled(watch);
		EyeTable map = watch.tickers.getSource().getTable();
		int cap = map.findColumn("MarketCap");
		// Every row must pass the filter typed above, 1e11 being its 100000000000. The row count
		// is checked after the loop, since an empty table passes the loop.
		for (int row = 0; row < map.getRowCount(); row++) {
			assertTrue(((Number) map.getValueAt(row, cap)).doubleValue() > 1e11, "row " + row);
		}
		assertTrue(map.getRowCount() > 0);
		// one record of the account under that name, in the explorer
		String name = AppHarness.onEdt(() -> watch.summary.labelBox.getValue());
		AppHarness.waitFor("the explorer to list it", () -> NavService.get().getMyNode(name, EyeType.watchlist) != null);
		AppHarness.goHome();
		// Exactly one node may carry the name; a second one fails this.
		assertEquals(1, AppHarness.onEdt(() -> NavService.get().getMyLoadNodes(EyeType.watchlist).stream()
				.filter(n -> name.equals(n.getName())).count()));
		// Never Buy on one of its tiles on the home map goes to the watchlist, which keeps it: the
		// reloaded home map has no tile of it
		HoldingPage home = AppHarness.settle(HoldingPage.class);
		showMap(home);
		// The click is queued and can land before the map takes it, so it is repeated on every
		// poll until the popup offers the button.
		AppHarness.waitFor("the never-buy button", () -> {
			clickLeaf(home);
			return button("Never Buy ") != null;
		});
		String ticker = AppHarness.onEdt(() -> home.tickers.getSelectedTickerId());
		javax.swing.AbstractButton neverBuy = button("Never Buy ");
		SwingUtilities.invokeLater(neverBuy::doClick);
		// The button being enabled again is what this test takes as the signal having been sent.
		AppHarness.waitFor("the signal sent", neverBuy::isEnabled);
		AppHarness.clickMenu("File", "Reload ");
		// Reload puts a new page in place; waiting for it keeps settle from returning the old one.
		AppHarness.waitFor("the reloaded home page", () -> AppHarness.page() != home);
		HoldingPage reloaded = AppHarness.settle(HoldingPage.class);
		AppHarness.waitFor("the reloaded map", () -> reloaded.tickers.getSource().getTable() != null
				&& reloaded.tickers.getRowCount() > 0);
		// The blocked ticker must be gone from the ticker ids of column 0 in the reloaded table.
		assertFalse(AppHarness.onEdt(() -> reloaded.tickers.getSource().getTable().createRowMap(0).containsKey(ticker)));
	}

	/**
	 * J25: the welcome pad's find-stocks wizard follows a featured screener; the new watchlist's
	 * popup first asks for a save, then, saved, never buys the clicked pick again
	 */
	@Test
	@Order(3)
	void findStocksWizardFollowsAFeaturedScreener() {
		// showWelcome is polled as well, as it only succeeds once the home page is current.
		AppHarness.waitFor("the welcome pad", () -> showWelcome() && button("Find Stocks to Buy") != null);
		SwingUtilities.invokeLater(() -> button("Find Stocks to Buy").doClick());
		AppHarness.waitFor("the wizard", () -> button("1. Follow") != null);
		SwingUtilities.invokeLater(() -> button("1. Follow").doClick());
		// the screener dialog opens searched for the featured screeners; a click on one follows it
		AppHarness.waitFor("the featured screener", () -> {
			// Only the tree views of dialogs are searched, so a tree on the main window listing
			// the same name is not pressed.
			for (ControlTreeView view : AppHarness.findAll(ControlTreeView.class,
					v -> SwingUtilities.getWindowAncestor(v) instanceof java.awt.Dialog)) {
				for (int row = 0; row < view.tree.getRowCount(); row++) {
					Object node = view.tree.getPathForRow(row).getLastPathComponent();
					if (node instanceof LoadTreeVodel.LoadNode && "Value Dividend Payers".equals(((LoadTreeVodel.LoadNode) node).getName())) {
						java.awt.Rectangle r = view.tree.getRowBounds(row);
						// A press 5 px inside the row's top-left corner; no release or click is
						// sent.
						view.tree.dispatchEvent(new java.awt.event.MouseEvent(view.tree, java.awt.event.MouseEvent.MOUSE_PRESSED,
								System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 5, 1, false,
								java.awt.event.MouseEvent.BUTTON1));
						return true;
					}
				}
			}
			return false;
		});
		WatchlistPage watch = app.waitForPage(WatchlistPage.class);
		assertEquals("Value Dividend Payers", AppHarness.onEdt(() -> watch.inFilters.getValue().get(0).recordLabel));
		// Followed but not yet saved, so the first leaf click must bring the save hint rather than
		// trade buttons.
		assertTrue(watch.isNewRecord());
		refreshUntilFilled(watch);
		showMap(watch);
		clickLeaf(watch);
		AppHarness.waitFor("the save hint", () -> shows("You must save before you buy/sell"));
		// The hint's popup is hidden before the save so it does not linger over the saved page.
		AppHarness.onEdt(() -> {
			S.tip.hide();
			return null;
		});

		AppHarness.clickMenu("File", "Save ");
		// Checked on the current page rather than on watch, as the saved watchlist can be a new
		// page object; it is taken afresh below.
		AppHarness.waitFor("the watchlist to be saved", () -> AppHarness.page() instanceof WatchlistPage
				&& AppHarness.page().getRecordId() != null && !AppHarness.page().isDirty());
		WatchlistPage saved = app.waitForPage(WatchlistPage.class);
		refreshUntilFilled(saved);
		showMap(saved);
		clickLeaf(saved);
		AppHarness.waitFor("the never-buy button", () -> button("Never Buy ") != null);
		String ticker = AppHarness.onEdt(() -> saved.tickers.getSelectedTickerId());
		SwingUtilities.invokeLater(() -> button("Never Buy ").doClick());
		AppHarness.waitFor("the ticker on the blacklist", () -> saved.blacklist.getValue().stream()
				.anyMatch(t -> t.getId().equals(ticker)));
		// the watchlist keeps it on its own list: the reloaded page lists it there still
		AppHarness.clickMenu("File", "Reload ");
		AppHarness.waitFor("the reloaded watchlist", () -> AppHarness.page() != saved);
		WatchlistPage reloaded = app.waitForPage(WatchlistPage.class);
		AppHarness.waitFor("the ticker on the reloaded blacklist", () -> reloaded.blacklist.getValue().stream()
				.anyMatch(t -> t.getId().equals(ticker)));

		// "Stocks I bought": names typed into the list's dialog, an unknown one refused
		AppHarness.waitFor("the Buy tab's list", () -> {
			S.docker.showFrame("Buy");
			// The Buy frame is shown on each poll until the list view bound to this very
			// whitelist, compared by identity, is showing.
			return !AppHarness.findAll(TickerListView.class, v -> v.vodel == reloaded.whitelist && v.isShowing()).isEmpty();
		});
		SwingUtilities.invokeLater(() -> AppHarness.first(TickerListView.class, v -> v.vodel == reloaded.whitelist).button.doClick());
		AppHarness.waitFor("the ticker field", () -> !AppHarness.findAll(TickerField.class, f -> f.isShowing()).isEmpty());
		AppHarness.onEdt(() -> {
			TickerField field = AppHarness.first(TickerField.class, f -> f.isShowing());
			// update() is false when any name is unknown; nosuch makes it fail and brings the
			// message checked below.
			field.setText("bevg, nosuch");
			assertFalse(field.update());
			// commas and spaces both separate tickers
			field.setText("food, medi hspt");
			assertTrue(field.update());
			return null;
		});
		assertTrue(shows("nosuch is not a known ticker"));
		SwingUtilities.invokeLater(() -> AppHarness.click("Done"));
		// Ids take the "s-SYMBOL-US" form with the symbol upper-cased, though lowercase was typed.
		// containsAll ignores order and extra entries.
		AppHarness.waitFor("the bought stocks", () -> reloaded.whitelist.getValue().stream().map(t -> t.getId())
				.toList().containsAll(List.of("s-BEVG-US", "s-FOOD-US", "s-MEDI-US", "s-HSPT-US")));
	}

	/** asks for the results until the page's map has rows (a refresh asked during an update is dropped) */
	static void refreshUntilFilled(FilterPage<?> page) {
		// At most 6 refreshes, each waited 5000 ms, so about 30 s. It then returns without
		// failing, and the callers' own checks catch an empty map.
		for (int tries = 0; !AppHarness.onEdt(() -> page.tickers.getSource().getTable() != null
				&& page.tickers.getRowCount() > 0) && tries < 6; tries++) {
			AppHarness.clickMenu("Results", "Refresh Results");
			// A timed-out wait is taken as a dropped refresh, and the loop asks again.
			try {
				AppHarness.waitFor("the results", () -> page.tickers.getSource().getTable() != null
						&& page.tickers.getRowCount() > 0, 5000);
			} catch (AssertionError e) {
				// asked again
			}
		}
	}

	// J30

	@Test
	@Order(2)
	void plainAccountBuysTwoAndSellsOneFromTheTreemapsAtTheLatestPrice() {
		// Returns at once when a simulator is already connected; otherwise a portfolio named Map
		// Fund is made.
		connectSimulator("Map Fund");
		SimBrokerageService sim = (SimBrokerageService) BrokerageService.get();
		// a position from a month ago (the simulator sells no position bought the same day)
		BacktestJobsTest.importTrade("s-GE-US", 10, 40.0, 30);
		AppHarness.waitFor("the imported position", () -> ClientPositionService.get().getPosition("s-GE-US") != null);
		PickFilterPage page = newScreener("Clicked");
		typeInto("filter", "market cap > 0");
		AppHarness.clickMenu("File", "Save ");
		AppHarness.waitFor("the screener to be saved", () -> page.getRecordId() != null && !page.isDirty());
		// Kept to tell the refreshed table from the old one by identity.
		EyeTable before = page.tickers.getSource().getTable();
		AppHarness.clickMenu("Results", "Refresh Results");
		// More than 2 rows, so that with GE left out two others remain to buy.
		AppHarness.waitFor("the results", () -> page.tickers.getSource().getTable() != before && page.tickers.getRowCount() > 2);
		// Cash before both buys; every later balance is checked against it.
		double cash = sim.buyingPower;
		// the real-time price is the stand-in's latest close, today's close of the results
		List<String> others = AppHarness.onEdt(() -> {
			List<String> ids = new java.util.ArrayList<>();
			for (int row = 0; row < page.tickers.getTable().getRowCount(); row++) {
				ids.add((String) page.tickers.getTable().getValueAt(row, 0));
			}
			// GE is held, so its tile would offer a sale instead of a buy.
			ids.remove("s-GE-US");
			return ids;
		});
		String first = others.get(0);
		String second = others.get(1);
		// The first buy also tries an order too large for the cash, which must be refused with no
		// position made.
		double firstClose = buyFromMap(page, first, 10, true);
		// the map takes the next order at once
		double secondClose = buyFromMap(page, second, 5, false);
		// For example, with 100000 cash and closes of 50 and 20: 100000 - 10*50 - 5*20 = 99400,
		// within a cent.
		assertEquals(cash - 10 * firstClose - 5 * secondClose, sim.buyingPower, 0.01);

		// the screener's watchlist holds them; its map sells the older position at today's close
		AppHarness.clickMenu("File", "Save ");
		AppHarness.waitFor("the screener to be saved", () -> !page.isDirty());
		SwingUtilities.invokeLater(() -> AppHarness.click(PUBLISH));
		WatchlistPage watch = app.waitForPage(WatchlistPage.class);
		AppHarness.waitFor("the watchlist to be saved", () -> watch.getRecordId() != null);
		refreshUntilFilled(watch);
		showMap(watch);
		// GE is picked by ticker, as the leaf to sell must be the held position.
		clickLeaf(watch, "s-GE-US");
		AppHarness.waitFor("the sell button", () -> button("Sell GE") != null);
		// The selected tile's close, read before the sale, is the price the sale is expected at.
		double close = AppHarness.onEdt(() -> (Double) watch.tickers.getValue().require("Close"));
		SwingUtilities.invokeLater(() -> button("Sell GE").doClick());
		// "Sell 10" matches the 10 shares imported above.
		AppHarness.waitFor("the sell dialog", () -> sellButton() != null && shows("Sell 10 shares of "));
		SwingUtilities.invokeLater(() -> sellButton().doClick());
		AppHarness.waitFor("the position sold", () -> ClientPositionService.get().getPosition("s-GE-US") == null);
		// The sale adds 10 × close back. With the example above and a close of 45: 99400 + 450 =
		// 99850.
		assertEquals(cash - 10 * firstClose - 5 * secondClose + 10 * close, sim.buyingPower, 0.01);

		// a second lot of a held security: the reloaded portfolio holds both lots
		String symbol = TickerService.get().getTickerById(first).getSymbol();
		clickLeaf(watch, first);
		AppHarness.waitFor("the buy more button", () -> button("Buy  More of " + symbol) != null);
		SwingUtilities.invokeLater(() -> button("Buy  More of " + symbol).doClick());
		AppHarness.waitFor("the order dialog", () -> shows(" shares of " + symbol));
		orderShares(3);
		// The estimate must be exactly the formatted 3 × the first close, the price of the first
		// lot.
		AppHarness.waitFor("the estimate", () -> shows("Estimated cost:" + NumberUtil.formatCash(3 * firstClose)));
		SwingUtilities.invokeLater(() -> AppHarness.click("OK"));
		// 10 bought by buyFromMap plus the 3 bought here.
		AppHarness.waitFor("the second lot", () -> ClientPositionService.get().getPosition(first).getShares() == 13);
		// After a fresh portfolio update, the position still sums both lots to 13.
		sim.updatePortfolio();
		assertEquals(13, ClientPositionService.get().all.get(first).getShares());

		// a whole position of a month ago sold from its tile on the home map (its popup offers the
		// sale once the tile's row holds it)
		String third = others.get(2);
		String thirdSymbol = TickerService.get().getTickerById(third).getSymbol();
		// Bought 30 days back like GE, so the simulator lets it be sold today.
		BacktestJobsTest.importTrade(third, 10, 40.0, 30);
		// reloaded, as the import can leave the home map out of date and empty
		HoldingPage imported = AppHarness.settle(HoldingPage.class);
		AppHarness.clickMenu("File", "Reload ");
		AppHarness.waitFor("the reloaded home page", () -> AppHarness.page() != imported);
		HoldingPage home = AppHarness.settle(HoldingPage.class);
		showMap(home);
		AppHarness.waitFor("the sell button", () -> {
			clickLeaf(home, third);
			return button("Sell " + thirdSymbol) != null;
		});
		SwingUtilities.invokeLater(() -> button("Sell " + thirdSymbol).doClick());
		AppHarness.waitFor("the sell dialog", () -> sellButton() != null && shows("Sell 10 shares of "));
		SwingUtilities.invokeLater(() -> sellButton().doClick());
		AppHarness.waitFor("the sale", () -> shows("Sold 10 shares"));
		assertFalse(ClientPositionService.get().all.containsKey(third));

		// an unheld tile of the watchlist bought with the Simulator: the home map still shows its
		// row, held, after the next update
		String fourth = others.get(3);
		AppHarness.waitFor("the buy button", () -> {
			clickLeaf(home, fourth);
			return buyButton() != null;
		});
		SwingUtilities.invokeLater(() -> buyButton().doClick());
		AppHarness.waitFor("the order dialog", () -> shows(" shares of " + TickerService.get().getTickerById(fourth).getSymbol()));
		orderShares(5);
		SwingUtilities.invokeLater(() -> AppHarness.click("OK"));
		AppHarness.waitFor("the position", () -> ClientPositionService.get().getPosition(fourth) != null);
		// The table shown now, kept so the wait below can tell the next one by identity.
		EyeTable shown = AppHarness.onEdt(() -> home.tickers.getSource().getTable());
		AppHarness.waitFor("the next update", () -> home.tickers.getSource().getTable() != shown);
		List<Object> actions = AppHarness.onEdt(() -> {
			EyeTable table = home.tickers.getSource().getTable();
			List<Object> found = new java.util.ArrayList<>();
			for (int row = 0; row < table.getRowCount(); row++) {
				if (fourth.equals(table.getValueAt(row, 0))) {
					found.add(table.getValueAt(row, table.findColumn("action")));
				}
			}
			return found;
		});
		// Compared as a set: the ticker may have several rows and all must say hold. With no row
		// at all, the empty set fails.
		assertEquals(java.util.Set.of("hold"), new java.util.HashSet<>(actions));
	}

	/**
	 * buys the shares of the ticker from its tile with the simulator, first (if asked) trying more
	 * shares than the cash buys; returns the close the order was priced at
	 */
	static double buyFromMap(PickFilterPage page, String ticker, int shares, boolean tooMany) {
		showMap(page);
		clickLeaf(page, ticker);
		// S.tip may be null before any popup, so it is checked before use.
		AppHarness.waitFor("the popup", () -> S.tip != null && S.tip.isShowing() && buyButton() != null);
		// Read after the click, so the close belongs to the clicked tile.
		double close = AppHarness.onEdt(() -> (Double) page.tickers.getValue().require("Close"));
		String symbol = TickerService.get().getTickerById(ticker).getSymbol();
		SwingUtilities.invokeLater(() -> buyButton().doClick());
		AppHarness.waitFor("the order dialog", () -> shows(" shares of " + symbol));
		if (tooMany) {
			// A million shares is meant to cost more than the portfolio's cash; the refusal must
			// leave no position.
			orderShares(1_000_000);
			SwingUtilities.invokeLater(() -> AppHarness.click("OK"));
			AppHarness.waitFor("the cash message", () -> AppHarness.messages().contains("You don't have enough cash to make this trade"));
			assertTrue(ClientPositionService.get().getPosition(ticker) == null);
		}
		// The same dialog stays open after the refusal and takes the real count.
		orderShares(shares);
		AppHarness.waitFor("the estimate", () -> shows("Estimated cost:" + NumberUtil.formatCash(shares * close)));
		SwingUtilities.invokeLater(() -> AppHarness.click("OK"));
		AppHarness.waitFor("the position", () -> ClientPositionService.get().getPosition(ticker) != null);
		// The position's average cost is the close the order was priced at.
		assertEquals(close, ClientPositionService.get().getPosition(ticker).avgCost, 0.001);
		return close;
	}

	/** the popup's "Buy … with Simulator" button, or null */
	static javax.swing.AbstractButton buyButton() {
		java.util.List<javax.swing.AbstractButton> found = AppHarness.findAll(javax.swing.AbstractButton.class,
				b -> b.getText() != null && b.getText().startsWith("Buy ") && b.getText().endsWith(" with Simulator"));
		// The first match wins when more than one button fits.
		return found.isEmpty() ? null : found.get(0);
	}

	// J30, as a debugging account: the past close stands in for the real-time price

	@Test
	@Order(9)
	void adminBuysAndSellsAtAPastCloseFromTheTreemap() {
		// The test account is made paid before the login, so the login sees it as paid.
		app.server.setPaid("test", true);
		app.login("test", "test");
		connectSimulator("Past Fund");
		SimBrokerageService sim = (SimBrokerageService) BrokerageService.get();
		// the home map tells the position service the account's positions
		AppHarness.waitFor("the positions to be known", () -> ClientPositionService.get().isUpdated());
		// A suffix of 0 to 999 from the clock makes the name unlikely to repeat a screener saved
		// by an earlier run.
		PickFilterPage page = newScreener("Past Picks " + System.nanoTime() % 1000);
		typeInto("filter", "market cap > 100000000000");
		// One year back from today is the date the results are asked for.
		Calendar then = Calendar.getInstance();
		then.add(Calendar.YEAR, -1);
		Date asOf = then.getTime();
		resultsAsOf(page, asOf);
		showMap(page);
		clickLeaf(page);
		AppHarness.waitFor("the admin buy button", () -> button("Buy/Short ") != null);
		String ticker = AppHarness.onEdt(() -> page.tickers.getSelectedTickerId());
		double close = AppHarness.onEdt(() -> (Double) page.tickers.getValue().require("Close"));
		double cash = sim.buyingPower;
		SwingUtilities.invokeLater(() -> button("Buy/Short ").doClick());
		AppHarness.waitFor("the order dialog", () -> dialogField() != null);
		orderShares(10);
		SwingUtilities.invokeLater(() -> AppHarness.click("OK"));
		AppHarness.waitFor("the position", () -> ClientPositionService.get().getPosition(ticker) != null);
		// The order is priced at the past close read from the tile: 10 × close leaves the cash.
		assertEquals(cash - 10 * close, sim.buyingPower, 0.01);

		// the security again: now held, it can be sold at the same close
		AppHarness.waitFor("the order's report", () -> shows("Bought "));
		showMap(page);
		clickLeaf(page, ticker);
		AppHarness.waitFor("the sell button", () -> button("Sell/Cover") != null);
		SwingUtilities.invokeLater(() -> button("Sell/Cover").doClick());
		AppHarness.waitFor("the sell dialog", () -> sellButton() != null && shows("Sell 10 shares of "));
		SwingUtilities.invokeLater(() -> sellButton().doClick());
		// Selling the same 10 shares at the same close brings the cash back to where it began,
		// within a cent.
		AppHarness.waitFor("the position sold", () -> Math.abs(sim.buyingPower - cash) < 0.01);
		AppHarness.waitFor("the position gone", () -> ClientPositionService.get().getPosition(ticker) == null);
		// The popup is hidden so it does not carry into the next test.
		AppHarness.onEdt(() -> {
			S.tip.hide();
			return null;
		});
	}

	/** types the shares into the order dialog's field, as a user ends it with Enter */
	static void orderShares(int shares) {
		AppHarness.onEdt(() -> {
			java.util.List<JTextField> f = AppHarness.findAll(JTextField.class,
					t -> SwingUtilities.getWindowAncestor(t) instanceof java.awt.Dialog);
			// The second text field of the open dialogs holds the share count. There must be at
			// least two fields, or get(1) throws.
			f.get(1).setText(String.valueOf(shares));
			// postActionEvent fires the field's action listeners as Enter would.
			f.get(1).postActionEvent();
			return null;
		});
	}

	/** the screener's results as of the date, asked as the view's date range asks */
	static void resultsAsOf(PickFilterPage page, Date asOf) {
		// The old table, so the wait can tell by identity the one asked for the date.
		EyeTable before = page.tickers.getSource().getTable();
		AppHarness.onEdt(() -> {
			((PickFilterView) S.root).updateAsOf(asOf);
			return null;
		});
		AppHarness.waitFor("the results as of " + asOf, () -> page.tickers.getSource().getTable() != before
				&& page.tickers.getRowCount() > 0);
	}

	/** the Welcome pad's "Connect to Simulator", creating a portfolio, unless one is connected */
	static void connectSimulator(String name) {
		// When a simulator is already connected, the portfolio in place is kept and the name goes
		// unused.
		if (BrokerageService.get() instanceof SimBrokerageService && BrokerageService.get().isConnected()) {
			return;
		}
		AppHarness.waitFor("the welcome pad", () -> showWelcome() && button("Connect to Simulator") != null);
		SwingUtilities.invokeLater(() -> button("Connect to Simulator").doClick());
		AppHarness.waitFor("the portfolio dialog", () -> dialogField() != null);
		AppHarness.onEdt(() -> {
			java.util.List<JTextField> f = AppHarness.findAll(JTextField.class,
					t -> SwingUtilities.getWindowAncestor(t) instanceof java.awt.Dialog);
			// The second dialog field takes the portfolio name.
			f.get(1).setText(name);
			return null;
		});
		SwingUtilities.invokeLater(() -> AppHarness.click("Create"));
		AppHarness.waitFor("a portfolio", () -> BrokerageService.get().isConnected());
	}

	/** the Results dock with the page's treemap drawn */
	static void showMap(FilterPage<?> page) {
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Results");
			return null;
		});
		AppHarness.waitFor("the results treemap", () -> {
			// The map is ready once drawn, enabled and given a root; a click before that finds no
			// leaf.
			TickerMapView map = (TickerMapView) page.tickers.getWidget();
			return map != null && map.treeMap != null && map.treeMap.isShowing() && map.treeMap.isEnabled()
					&& map.treeMap.getModel().getRoot() != null;
		});
	}

	/** a click on the first leaf of the page's treemap */
	static void clickLeaf(FilterPage<?> page) {
		clickLeaf(page, null);
	}

	/** a click on the leaf of the ticker (any leaf for null) of the page's treemap */
	static void clickLeaf(FilterPage<?> page, String ticker) {
		// The scan and the click run later on the event thread, so this returns before the click;
		// callers wait for its effect.
		SwingUtilities.invokeLater(() -> {
			TickerMapView map = (TickerMapView) page.tickers.getWidget();
			java.awt.Rectangle r = map.treeMap.getBounds();
			// A grid every 10 px, starting 5 px in; a leaf narrower than the spacing can be
			// missed.
			for (int x = 5; x < r.width; x += 10) {
				for (int y = 5; y < r.height; y += 10) {
					com.macrofocus.treemap.AbstractTreeMapNode n = map.treeMap.getNodeAt(x, y);
					// Column 0 of the table holds the ticker id that the leaf's row is matched on.
					if (n != null && n.isLeaf() && (ticker == null || ticker.equals(page.tickers.getTable().getValueAt(n.getRow(), 0)))) {
						// A click with no modifiers at the found point, sent straight to the map.
						map.treeMap.dispatchEvent(new java.awt.event.MouseEvent(map.treeMap, java.awt.event.MouseEvent.MOUSE_CLICKED,
								System.currentTimeMillis(), 0, x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
						return;
					}
				}
			}
		});
	}

	/** the enabled "Sell" button of the order dialog, or null */
	static javax.swing.AbstractButton sellButton() {
		// Only an enabled "Sell" inside a dialog matches, so the popup's "Sell GE" style buttons
		// are passed over.
		java.util.List<javax.swing.AbstractButton> found = AppHarness.findAll(javax.swing.AbstractButton.class,
				b -> b.getText() != null && "Sell".equals(b.getText().trim()) && b.isEnabled() && SwingUtilities.getWindowAncestor(b) instanceof java.awt.Dialog);
		return found.isEmpty() ? null : found.get(0);
	}

	/** a showing enabled button whose text starts with the text, or null */
	static javax.swing.AbstractButton button(String start) {
		// Disabled buttons are passed over, so a wait goes on until the button is usable; the
		// first match wins.
		java.util.List<javax.swing.AbstractButton> found = AppHarness.findAll(javax.swing.AbstractButton.class,
				b -> b.getText() != null && b.getText().startsWith(start) && b.isEnabled());
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The first text field in any open dialog, or null; used to tell that a dialog is open.
	 */
	static JTextField dialogField() {
		java.util.List<JTextField> fields = AppHarness.findAll(JTextField.class,
				f -> SwingUtilities.getWindowAncestor(f) instanceof java.awt.Dialog);
		return fields.isEmpty() ? null : fields.get(0);
	}

	// helpers

	static PickFilterPage newScreener(String name) {
		AppHarness.waitFor("the welcome pad", () -> showWelcome() && AppHarness.findAll(javax.swing.AbstractButton.class,
				b -> "Create Stock Screener".equals(b.getText())).size() > 0);
		AppHarness.click("Create Stock Screener");
		// The name dialog is found by its default text, My Screener, which is then replaced with
		// the name.
		AppHarness.waitFor("the name dialog", () -> AppHarness.findAll(JTextField.class,
				f -> "My Screener".equals(f.getText())).size() > 0);
		AppHarness.onEdt(() -> {
			AppHarness.first(JTextField.class, f -> "My Screener".equals(f.getText())).setText(name);
			return null;
		});
		AppHarness.click("OK");
		return app.waitForPage(PickFilterPage.class);
	}

	/**
	 * Returns false until the dock exists and the home page is current, so callers that poll it
	 * keep waiting. Returning true also shows the Welcome frame.
	 */
	static boolean showWelcome() {
		if (S.docker == null || !(AppHarness.page() instanceof HoldingPage)) {
			return false;
		}
		S.docker.showFrame("Welcome");
		return true;
	}

	/**
	 * term is the Env name of the term whose editor is opened.
	 */
	static void typeInto(String term, String text) {
		AppHarness.onEdt(() -> {
			((TermView) ((TermVodel) Env.get(term)).getWidget()).edit();
			return null;
		});
		// Editing focuses a BoxEditor; the text goes in only once it has focus.
		AppHarness.waitFor("the term editor", () -> S.lastFocused instanceof BoxEditor);
		AppHarness.onEdt(() -> {
			BoxEditor<?> editor = (BoxEditor<?>) S.lastFocused;
			editor.setText(text);
			// finish() ends the edit, committing the text.
			editor.finish();
			return null;
		});
	}

	/**
	 * Tags are removed, then runs of white space become one space: "Sell <b>10</b>\n shares" reads
	 * "Sell 10 shares".
	 */
	static boolean shows(String text) {
		return AppHarness.shownText().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").contains(text);
	}
}
