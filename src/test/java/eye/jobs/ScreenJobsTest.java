package eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.macrofocus.treemap.AbstractTreeMapNode;

import eye.AppHarness;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.FormulaPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.ResearchPage;
import eye.page.stock.StockPickPage;
import eye.page.stock.StockPickSummaryVodel;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchlistPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.common.TickerField;
import eye.swing.common.graph.StockChartView;
import eye.swing.common.graph.StockPickTearSheet;
import eye.swing.common.graph.TimeChartModel;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.EditorView;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.term.widget.BoxEditor;
import eye.swing.term.widget.TermView;
import eye.swing.treemap.TickerMapView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Screeners, the formula editor, stock picks and trading models, driven from the program's start
 * against the in-process stand-in, as the paid demo account.
 */
@ExtendWith(AppHarness.OnFailure.class)
class ScreenJobsTest {

	/** a market cap the stand-in's larger companies pass and its smaller ones do not */
	static final double BIG = 1e11;

	static AppHarness app;

	@BeforeAll
	static void start() throws Exception {
		app = AppHarness.startLoggedIn();
	}

	/** every test starts on the rendered home page */
	@BeforeEach
	void home() {
		AppHarness.goHome();
	}

	// J10

	@Test
	void screenerRanksTheMatchesSavesLoadsAndLooksBack() {
		PickFilterPage page = newScreener("Big Caps");
		// the screener's formula stands in its Editor dock
		assertSame(page.screenRoot, AppHarness.onEdt(() -> ((EyeDock) S.docker.mgr.getFrame("Editor")).vodel));

		// a filter with no value is refused before any server call
		AppHarness.clickMenu("Results", "Refresh Results");
		AppHarness.waitFor("the missing value message", () -> shows("You need to specify the value of filter"));

		// a description of several lines, as the description editor writes it
		AppHarness.onEdt(() -> {
			// The description has line breaks and indentation, and after the reload it must still
			// hold "Big companies\n    only" as written.
			page.summary.description.setValue("<html>\n  <body>\n    Big companies\n    only\n  </body>\n</html>\n", true);
			return null;
		});
		// a new screener has no first update: its save, sent out of date, brings the results;
		// an edited filter's save brings the new ones
		typeInto("filter", "market cap > 2000");
		EyeTable all = saveWithResults(page);
		// The value is written as the digits of 1e11, "100000000000". The filter pretty-prints it
		// as "100b".
		typeInto(((TermVodel) Env.get("filter")).getChild(1), String.valueOf((long) BIG));
		EyeTable results = saveWithResults(page);
		int cap = results.findColumn("MarketCap");
		// The second save must narrow the first: at least one row, and fewer than the 2000 cap
		// filter gave.
		assertTrue(results.getRowCount() > 0 && results.getRowCount() < all.getRowCount(), "rows " + results.getRowCount());
		for (int row = 0; row < results.getRowCount(); row++) {
			assertTrue(((Number) results.getValueAt(row, cap)).doubleValue() > BIG, "row " + row);
		}

		// the results treemap: one leaf a match
		AppHarness.clickMenu("Results", "Show Results");
		AppHarness.waitFor("the results treemap", () -> {
			TickerMapView map = (TickerMapView) page.tickers.getWidget();
			// The treemap is only checked once built: one leaf per ranked row, counted through
			// every level.
			return map != null && map.treeMap != null && leaves(map.treeMap.getModel().getRoot()) == results.getRowCount();
		});

		// as of a year ago: the same filter on the prices of then
		Calendar then = Calendar.getInstance();
		then.add(Calendar.YEAR, -1);
		Date asOf = then.getTime();
		AppHarness.onEdt(() -> {
			((PickFilterView) S.root).updateAsOf(asOf);
			return null;
		});
		// A different table object, not different contents, is the sign that the as-of results
		// arrived.
		AppHarness.waitFor("the results as of a year ago", () -> page.tickers.getSource().getTable() != results);
		assertEquals(asOf, page.getRange().low.getValue());
		assertTrue(page.tickers.getRowCount() > 0);

		PickFilterPage loaded = saveAndReopen(page);
		// loading it again brings back the name, the description, the formula and its ranked results
		assertEquals(page.getRecordId(), loaded.getRecordId());
		assertEquals("Big Caps", loaded.getLabel());
		assertTrue(loaded.summary.description.getValue().contains("Big companies\n    only"), loaded.summary.description.getValue());
		assertEquals("Market Cap > 100b", ((TermVodel) Env.get("filter")).toPrettyString());
		AppHarness.waitFor("the loaded screener's results", () -> rows(loaded) == results.getRowCount());

		// the explorer lists it with its description, and again after a new login
		assertTrue(AppHarness.onEdt(() -> NavService.get().getMyNode("Big Caps", EyeType.pickFilter).getDescription())
				.contains("Big companies"));
		// A second login reloads the explorer from the server, so the description must have been
		// saved and not only held locally.
		app.login(AppHarness.USER, AppHarness.PASSWORD);
		app.waitForPage(HoldingPage.class);
		AppHarness.waitFor("the explorer after a new login", () -> NavService.get().getMyNode("Big Caps", EyeType.pickFilter) != null
				&& NavService.get().getMyNode("Big Caps", EyeType.pickFilter).getDescription().contains("Big companies"));
	}

	// J11

	@Test
	void termEditorTakesAToolAndTypedTextDisablesATermAndUndoes() {
		newScreener("Edited");
		// an Undo with nothing to undo leaves the editor taking updates
		AppHarness.clickMenu("Editor", "Undo");
		// An Undo with nothing to undo must not leave blockUpdate set, or the editor would stop
		// taking updates.
		assertFalse(AppHarness.onEdt(() -> ((EditorView<?>) S.root).blockUpdate));
		// the Tools tree: a property picked while the filter is being edited
		AppHarness.onEdt(() -> {
			((TermView) ((TermVodel) Env.get("filter")).getWidget()).edit();
			return null;
		});
		AppHarness.waitFor("the filter's editor", () -> S.lastFocused instanceof BoxEditor);
		ControlTreeView tools = AppHarness.onEdt(() -> S.getConciergeTree());
		AppHarness.onEdt(() -> {
			tools.searchBox.setSearchingText("market cap");
			return null;
		});
		AppHarness.waitFor("the matching properties", () -> rowOf(tools.tree, "Market Cap") >= 0);
		pressRow(tools.tree, "Market Cap");
		// Picking a property builds a comparison whose value is still empty, printed as "null".
		AppHarness.waitFor("a comparison on the property", () -> "Market Cap > null".equals(filterText()));

		// the value typed into the comparison's open box
		AppHarness.waitFor("the value's editor", () -> S.lastFocused instanceof BoxEditor);
		AppHarness.onEdt(() -> {
			BoxEditor<?> editor = (BoxEditor<?>) S.lastFocused;
			editor.setText("1000");
			editor.finish();
			return null;
		});
		// The value prints with a thousands separator.
		AppHarness.waitFor("the typed value", () -> "Market Cap > 1,000".equals(filterText()));
		TermVodel thousand = ((TermVodel) Env.get("filter")).getChild(1);

		AppHarness.onEdt(() -> {
			((TermView) thousand.getWidget()).edit();
			return null;
		});
		AppHarness.clickMenu("Editor", "Edit Term", "Disable/Enable");
		AppHarness.waitFor("the value to be disabled", () -> !thousand.isEnabled());

		AppHarness.clickMenu("Editor", "Undo");
		AppHarness.waitFor("the value typed to be undone", () -> !"Market Cap > 1,000".equals(filterText()));
		assertEquals("Market Cap > null", filterText());

		// Escape drops what was typed into a term: a click elsewhere afterwards commits nothing
		AppHarness.onEdt(() -> {
			((TermView) ((TermVodel) Env.get("filter")).getChild(0).getWidget()).edit();
			return null;
		});
		AppHarness.waitFor("the property's editor", () -> S.lastFocused instanceof BoxEditor);
		AppHarness.onEdt(() -> {
			BoxEditor<?> editor = (BoxEditor<?>) S.lastFocused;
			editor.setText("Clo");
			// Escape comes before the click elsewhere. Without it, the focus leaving the box would
			// commit "Clo" as the property.
			editor.input.dispatchEvent(key(editor.input, KeyEvent.VK_ESCAPE));
			S.root.toolBar.dispatchEvent(new MouseEvent(S.root.toolBar, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		// A wait for nothing to change cannot be polled, so a fixed second has to pass before the
		// text is checked.
		AppHarness.sleep(1000);
		assertEquals("Market Cap > null", filterText());
	}

	// J12

	@Test
	void cloneScreenerMergesItsFormulaIntoTheStrategy() {
		PickFilterPage page = newScreener("Cloned");
		// The click is queued without waiting for it, so this thread stays free to find and press
		// the picker the click opens.
		javax.swing.SwingUtilities.invokeLater(() -> AppHarness.clickMenu("Editor", "Clone", "Clone Screener"));
		AppHarness.waitFor("the screener picker", () -> AppHarness.findAll(LoadTreeView.class,
				v -> SwingUtilities.getWindowAncestor(v) instanceof java.awt.Dialog).size() > 0);
		LoadTreeView<?> picker = AppHarness.onEdt(() -> AppHarness.first(LoadTreeView.class,
				v -> SwingUtilities.getWindowAncestor(v) instanceof java.awt.Dialog));
		pressRow(picker.tree, "Value Dividend Payers");
		// the Plot Panel's lists change only on the event thread, so held there from the pick on they stay as they
		// were (changed off it, they broke the panel's refresh now and then: "Sorry, something went wrong")
		assertEquals(0, (int) AppHarness.onEdt(() -> {
			// This loop holds the event thread for up to 2 seconds. The Plot Panel's lists change
			// only on that thread, so the count must still read 0 however soon the clone lands. A
			// nonzero count would mean something changed them off the event thread.
			for (long end = System.currentTimeMillis() + 2000; page.cuz.show.root.getChildCount() == 0
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
			return page.cuz.show.root.getChildCount();
		}));
		// Only once the event thread is released can the clone's two plotted variables be added.
		AppHarness.waitFor("its plotted variables listed", () -> page.cuz.show.root.getChildCount() == 2);
		TermVodel cloned = (TermVodel) Env.get("value_dividend_payers");
		assertTrue(cloned.toPrettyString().contains("Dividend Yield > 1.5"), cloned.toPrettyString());
		assertTrue(AppHarness.findAll(java.awt.Dialog.class, d -> true).isEmpty(), "the picker closes");
		assertFalse(AppHarness.messages().contains("went wrong"), AppHarness.messages());
	}

	// J13

	@Test
	void variableIsSavedAsAFormulaOthersCanClone() {
		newScreener("Ratios");
		// The click is queued without waiting for it, so this thread can fill in the tab name
		// dialog it opens.
		javax.swing.SwingUtilities.invokeLater(() -> AppHarness.clickMenu("Editor", "New Tab"));
		AppHarness.waitFor("the tab name dialog", () -> dialogField() != null);
		AppHarness.onEdt(() -> {
			dialogField().setText("cap ratio");
			return null;
		});
		AppHarness.click("OK");
		AppHarness.waitFor("the new variable", () -> Env.get("plot_cap_ratio") != null);
		typeInto("plot_cap_ratio", "market cap / 1000");

		// typed into another term, the variable's shown name suggests it, and Enter takes it
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Editor");
			return null;
		});
		typeInto("filter", "market cap > 1000");
		TermVodel value = ((TermVodel) Env.get("filter")).getChild(1);
		AppHarness.waitFor("the filter's value", () -> value.getWidget() != null && ((TermView) value.getWidget()).getPrimaryButton().isShowing());
		AppHarness.onEdt(() -> {
			((TermView) value.getWidget()).edit();
			return null;
		});
		// This checks that the editor is the value's own. Any box editor, such as the one that
		// just closed, would not do.
		AppHarness.waitFor("the value's editor", () -> S.lastFocused instanceof BoxEditor
				&& ((BoxEditor<?>) S.lastFocused).vodel == value);
		AppHarness.onEdt(() -> {
			BoxEditor<?> editor = (BoxEditor<?>) S.lastFocused;
			editor.setText("cap_ratio");
			// setText sends no key events, so a release of the last letter typed ('o' of
			// "cap_ratio") is dispatched as the typing would.
			editor.input.dispatchEvent(new KeyEvent(editor.input, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_O, 'o'));
			return null;
		});
		AppHarness.waitFor("the variable suggested", () -> AppHarness.findAll(JList.class, l -> l.getModel().getSize() > 0
				&& l.getModel().getElementAt(0) == Env.get("plot_cap_ratio")).size() > 0);
		AppHarness.onEdt(() -> {
			BoxEditor<?> editor = (BoxEditor<?>) S.lastFocused;
			editor.input.dispatchEvent(key(editor.input, KeyEvent.VK_ENTER));
			return null;
		});
		AppHarness.waitFor("the filter to use the variable", () -> filterText().contains("cap_ratio"));
		AppHarness.onEdt(() -> {
			((TermView) ((TermVodel) Env.get("plot_cap_ratio")).getWidget()).edit();
			return null;
		});
		javax.swing.SwingUtilities.invokeLater(() -> AppHarness.clickMenu("Editor", "Edit Term", "Save Variable As Formula"));
		AppHarness.waitFor("the formula dialog", () -> dialogField() != null && "Plot Cap Ratio".equals(dialogField().getText()));

		// a formula needs a name
		AppHarness.onEdt(() -> {
			dialogField().setText("");
			return null;
		});
		AppHarness.click("OK");
		AppHarness.waitFor("the missing name message", () -> shows("Please name the formula"));
		AppHarness.onEdt(() -> {
			dialogField().setText("Size In Thousands");
			return null;
		});
		AppHarness.click("OK");
		AppHarness.waitFor("the formula in the explorer",
				() -> NavService.get().getMyNode("Size In Thousands", EyeType.macro) != null);
	}

	// J14

	@Test
	void formulaPageShowsTheFormulasVariables() {
		// The Synopsis formula must already be on the server, or getLoadNode gives no node to
		// load.
		Long id = NavService.get().getLoadNode("Synopsis", EyeType.macro).id;
		Env.submit(() -> NavService.get().goForward(id));
		FormulaPage page = app.waitForPage(FormulaPage.class);
		assertEquals("Synopsis", page.getLabel());
		StrategyVodel strategy = (StrategyVodel) Env.get("strategy");
		List<String> names = new ArrayList<>();
		for (TermVodel variable : strategy.getVarTerms()) {
			names.add(variable.getName());
		}
		assertTrue(names.containsAll(List.of("detail_close", "detail_market_cap", "detail_pe")), names.toString());
		// names was built in getVarTerms order, so its indexes match the terms.
		assertEquals("Market Cap", strategy.getVarTerms().get(names.indexOf("detail_market_cap")).toPrettyString());
	}

	// J15

	@Test
	void tradingModelChartsItsRulesAgainstBuyAndHold() {
		// Create New > Trading Model: the new model is tried out on the S&P 500
		Env.submit(() -> NavService.get().goForward(EyeType.tradingModel));
		AppHarness.waitFor("the name dialog", () -> dialogField() != null);
		AppHarness.onEdt(() -> {
			dialogField().setText("JA Model");
			return null;
		});
		AppHarness.click("OK");
		TradingModelPage created = app.waitForPage(TradingModelPage.class);
		// A new trading model opens on SPY before anything is entered.
		assertEquals("SPY", AppHarness.onEdt(() -> created.summary.sec.tickerName.getValue()));
		AppHarness.goHome();

		Long id = NavService.get().getLoadNode("Above the 50 Day Average", EyeType.tradingModel).id;
		Env.submit(() -> NavService.get().goForward(id));
		TradingModelPage page = app.waitForPage(TradingModelPage.class);
		// "days days" is the pretty form as the term prints it.
		assertEquals("Close > (average Close within 50 days days)", ((TermVodel) Env.get("buy_criteria")).toPrettyString());
		// the saved model charts its rules as it opens
		AppHarness.waitFor("the chart", () -> page.viewGraph.getSource().getRowCount() > 100 && !page.isOutOfDate());
		EyeTable rules = page.viewGraph.getSource().getTable();
		// the stock's own line is named by its symbol
		String stock = page.summary.sec.tickerName.getValue();
		double followed = last(rules, "trading model");
		double held = last(rules, stock);
		// If the model tracked buy-and-hold, its last value would equal the stock's.
		assertNotEquals(held, followed, 0.0001);

		// a 5 day average instead of 50: other trades, another growth
		TermVodel days = ((TermVodel) Env.get("buy_criteria")).getChild(1).getChild(1);
		typeInto(days, "5");
		assertEquals("Close > (average Close within 5 days days)", ((TermVodel) Env.get("buy_criteria")).toPrettyString());
		EyeTable faster = refreshChart(page, rules);
		// Buy-and-hold depends only on the stock and its prices, so it stays the same. The model's
		// trades, and so its end value, change.
		assertEquals(held, last(faster, stock), 0.0001);
		assertNotEquals(followed, last(faster, "trading model"), 0.0001);
	}

	// J16

	@Test
	void tradingRulesOfAScreenerAreSavedWithIt() {
		PickFilterPage page = newScreener("Ruled");
		typeInto("filter", "market cap > 1000");
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Trading Rules");
			return null;
		});
		AppHarness.waitFor("the trading rules", () -> page.trading.maxHoldings.getWidget() != null);
		AppHarness.onEdt(() -> {
			page.trading.maxHoldings.setValue(5, true);
			page.trading.tradingCost.setValue(0.25, true);
			return null;
		});
		// a cap on holdings needs an order to choose by
		AppHarness.waitFor("the order_by term", () -> Env.get("order_by") != null);
		// Save must be refused while order_by is empty.
		AppHarness.clickMenu("File", "Save ");
		AppHarness.waitFor("the missing order message", () -> shows("You need to specify the value of order_by"));
		typeInto("order_by", "market cap");
		PickFilterPage loaded = saveAndReopen(page);
		assertEquals(5, loaded.trading.maxHoldings.getValue().intValue());
		assertEquals("Market Cap", ((TermVodel) Env.get("order_by")).toPrettyString());
		assertEquals(0.25, loaded.trading.tradingCost.getValue(), 0.0001);
	}

	// J17

	@Test
	void stockPickDrillsIntoATickerAndStepsToTheNext() {
		PickFilterPage page = newScreener("Drill");
		typeInto("filter", "market cap > 1000");
		EyeTable results = refreshResults(page);
		// Rows 1 and 2 are read, so the filter must pass at least three tickers. Next steps from
		// the second to the third.
		String second = (String) results.getValueAt(1, results.findColumn("TickerId"));
		String third = (String) results.getValueAt(2, results.findColumn("TickerId"));

		AppHarness.onEdt(() -> {
			// The pick opens on the selected ticker, so the row is selected before gotoPick.
			page.tickers.setValue(page.tickers.getTable().getRowAsMap(1), true);
			((TickerMapView) page.tickers.getWidget()).gotoPick();
			return null;
		});
		StockPickPage pick = app.waitForPage(StockPickPage.class);
		assertEquals(second, pick.getTicker());
		StockPickSummaryVodel summary = (StockPickSummaryVodel) pick.summary;
		// the rules tried on the ticker: one row a day, the growth of $1 following them
		AppHarness.waitFor("the pick's chart data", () -> pick.viewGraph.getSource().getRowCount() > 100);
		EyeTable chart = pick.viewGraph.getSource().getTable();
		assertNotEquals(-1, chart.findColumn("trading model"));

		AppHarness.click("Next >>");
		AppHarness.waitFor("the next pick", () -> third.equals(summary.sec.tickerId.getValue()));
		AppHarness.waitFor("the next pick's chart", () -> pick.viewGraph.getSource().getTable() != chart);
		assertTrue(shows("trading model"), "the chart's legend");
		EyeTable next = pick.viewGraph.getSource().getTable();
		AppHarness.click("<< Previous");
		AppHarness.waitFor("the previous pick", () -> second.equals(summary.sec.tickerId.getValue()));
		AppHarness.waitFor("the previous pick's chart", () -> pick.viewGraph.getSource().getTable() != next
				&& !pick.isOutOfDate());

		// File > New asks for another ticker
		EyeTable before = pick.viewGraph.getSource().getTable();
		String sheet = tearSheet();
		SwingUtilities.invokeLater(() -> AppHarness.clickMenu("File", "New "));
		AppHarness.waitFor("the ticker dialog", () -> AppHarness.findAll(TickerField.class,
				f -> SwingUtilities.getWindowAncestor(f) instanceof java.awt.Dialog).size() > 0);
		assertTrue(AppHarness.onEdt(() -> {
			TickerField field = AppHarness.first(TickerField.class,
					f -> SwingUtilities.getWindowAncestor(f) instanceof java.awt.Dialog);
			// The ticker is typed in lower case and comes back as the id "s-WATR-US".
			field.setText("watr");
			return field.update();
		}));
		AppHarness.waitFor("the new pick", () -> "s-WATR-US".equals(summary.sec.tickerId.getValue()));
		// The tear sheet reads "" until its page loads, so an old sheet that was also still empty
		// keeps this wait going.
		AppHarness.waitFor("the new pick's tear sheet", () -> !tearSheet().equals(sheet));
		// the chart is marked out of date until the results are refreshed
		AppHarness.waitFor("the chart to be out of date", pick::isOutOfDate);
		AppHarness.clickMenu("Results", "Refresh Results");
		AppHarness.waitFor("the new pick's chart", () -> pick.viewGraph.getSource().getTable() != before
				&& !pick.isOutOfDate());

		// File > Save names the pick; opened again from the explorer, it shows its chart with no refresh
		SwingUtilities.invokeLater(() -> AppHarness.clickMenu("File", "Save "));
		AppHarness.waitFor("the name dialog", () -> dialogField() != null);
		AppHarness.onEdt(() -> {
			dialogField().setText("WATR Pick");
			return null;
		});
		AppHarness.click("OK");
		AppHarness.waitFor("the pick to be saved", () -> pick.getRecordId() != null);
		AppHarness.goHome();
		AppHarness.waitFor("the pick in the explorer", () -> NavService.get().getMyNode("WATR Pick", EyeType.stockPick) != null);
		Long id = NavService.get().getMyNode("WATR Pick", EyeType.stockPick).id;
		Env.submit(() -> NavService.get().goForward(id));
		StockPickPage saved = app.waitForPage(StockPickPage.class);
		// The saved pick must chart on opening, with no Refresh Results in between.
		AppHarness.waitFor("the saved pick's chart", () -> saved.viewGraph.getSource().getRowCount() > 100
				&& !saved.isOutOfDate());
		assertSame(saved, AppHarness.page());
		assertEquals(id, saved.getRecordId());
		assertEquals("s-WATR-US", ((StockPickSummaryVodel) saved.summary).sec.tickerId.getValue());
	}

	@Test
	void stockPickStartsFromAWatchlistWithATradingModel() {
		Long id = NavService.get().getLoadNode("Technology Watch", EyeType.watchlist).id;
		Env.submit(() -> NavService.get().goForward(id));
		app.waitForPage(WatchlistPage.class);
		SwingUtilities.invokeLater(() -> AppHarness.clickMenu("File", "Create New Stock Pick"));
		AppHarness.waitFor("the new pick dialog", () -> tickerBox() != null);
		LoadTreeView<?> models = AppHarness.onEdt(() -> AppHarness.first(LoadTreeView.class,
				v -> SwingUtilities.getWindowAncestor(v) instanceof java.awt.Dialog));

		// a trading model without a ticker is refused
		AppHarness.waitFor("the trading models", () -> rowOf(models.tree, "Above the 50 Day Average") >= 0);
		pressRow(models.tree, "Above the 50 Day Average");
		// The pick is refused, and the dialog stays open for the ticker and a second press.
		AppHarness.waitFor("the missing ticker message", () -> shows("You must provide a ticker for your new stock pick"));

		AppHarness.onEdt(() -> {
			tickerBox().setText("dgtl");
			return null;
		});
		pressRow(models.tree, "Above the 50 Day Average");
		StockPickPage pick = app.waitForPage(StockPickPage.class);
		assertEquals("s-DGTL-US", pick.getTicker());
		assertEquals("Above the 50 Day Average", pick.tradingModel.getValue().recordLabel);
	}

	// J18

	@Test
	void researchChartsOneStockWithItsPrices() {
		ResearchPage research = chartStock("oilx");
		assertEquals("s-OILX-US", research.getTicker());
		AppHarness.waitFor("the stock's chart data", () -> research.viewGraph.getSource().getRowCount() > 100);
		EyeTable chart = research.viewGraph.getSource().getTable();
		int close = chart.findColumn("Close");
		int held = chart.findColumn("OILX");
		// Both indexes must be above 0, not just other than -1: neither column may be the table's
		// first.
		assertTrue(close > 0 && held > 0, "columns " + chart.getColumnNames());
		// the stock's line is the growth of $1: the last close over the first
		int last = chart.getRowCount() - 1;
		// This is the last close over the first. With a first close of 20 and a last of 30, growth
		// is 1.5.
		double growth = ((Number) chart.getValueAt(last, close)).doubleValue()
				/ ((Number) chart.getValueAt(0, close)).doubleValue();
		assertEquals(1.0, ((Number) chart.getValueAt(0, held)).doubleValue(), 0.0001);
		assertEquals(growth, ((Number) chart.getValueAt(last, held)).doubleValue(), 0.001);
		// the chart shows the growth as the change since its first day, the prices as they are
		TimeTableModel shown = research.viewGraph.getSource();
		// Shown values are read only once the adjusted source exists.
		AppHarness.waitFor("the chart's dates", () -> shown.adjustedSource != null);
		// The shown line is the change since the first day: a raw 1.0 shows as 0.0, and a raw 1.5
		// as 0.5. Prices show raw.
		assertEquals(0.0, ((Number) shown.getValueAt(0, held)).doubleValue(), 0.0001);
		assertEquals(shown.getRawValueAt(0, close), shown.getValueAt(0, close));
	}

	// J19

	@Test
	void securityNoteIsSavedAndFoundAgain() {
		chartStock("chem");
		AppHarness.waitFor("the notes button", () -> AppHarness.findAll(javax.swing.AbstractButton.class,
				b -> "Add Note".equals(b.getText()) && b.isEnabled()).size() > 0);
		javax.swing.SwingUtilities.invokeLater(() -> AppHarness.first(javax.swing.AbstractButton.class,
				b -> "Add Note".equals(b.getText())).doClick());
		AppHarness.waitFor("the note dialog", () -> AppHarness.findAll(JEditorPane.class, e -> true).size() > 0);
		AppHarness.onEdt(() -> {
			AppHarness.first(JEditorPane.class, e -> true).setText("<html><body>Watch the margins</body></html>");
			return null;
		});
		AppHarness.click("OK");
		// Once a note exists, the button reads "Edit Notes" in place of "Add Note".
		AppHarness.waitFor("the notes button to show a note", () -> shows("Edit Notes"));
		// a note written from the chart is dated on the chart's day and drawn on the stock's line
		AppHarness.waitFor("the stock's chart", () -> AppHarness.findAll(StockChartView.class, v -> v.chart != null).size() > 0);
		SwingUtilities.invokeLater(() -> AppHarness.clickMenu("Results", "Edit Notes"));
		AppHarness.waitFor("the note dialog", () -> AppHarness.findAll(JEditorPane.class, e -> true).size() > 0);
		AppHarness.click("OK");
		// The stock's line is named by its upper-case symbol.
		AppHarness.waitFor("the note on the chart", () -> noteDrawn("CHEM"));

		// the note comes back from the server on the next visit
		Env.submit(() -> NavService.get().goHome());
		app.waitForPage(HoldingPage.class);
		ResearchPage again = chartStock("chem");
		AppHarness.waitFor("the note", () -> shows("Edit Notes"));
		assertTrue(((StockPickSummaryVodel) again.summary).sec.getNote().contains("Watch the margins"));
		AppHarness.waitFor("the note on the chart", () -> noteDrawn("CHEM"));
	}

	// helpers

	/** a press of the key on the component, as typing it does */
	static KeyEvent key(java.awt.Component c, int code) {
		// A key press with no character and no modifiers.
		return new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	/** the Welcome pad's "Chart Stock:" field, given a ticker */
	static ResearchPage chartStock(String ticker) {
		AppHarness.waitFor("the welcome pad", () -> showWelcome() && AppHarness.findAll(TickerField.class, f -> true).size() > 0);
		assertTrue(AppHarness.onEdt(() -> {
			TickerField field = AppHarness.first(TickerField.class, f -> true);
			field.setText(ticker);
			return field.update();
		}));
		return app.waitForPage(ResearchPage.class);
	}

	/** the text of the stock pick's tear sheet, read on the FX thread */
	static String tearSheet() {
		CompletableFuture<String> text = new CompletableFuture<>();
		// The sheet is looked up on the event thread. Its text is read on the FX thread.
		StockPickTearSheet sheet = AppHarness.onEdt(() -> AppHarness.first(StockPickTearSheet.class, v -> true));
		Platform.runLater(() -> text.complete(sheet.engine == null ? ""
				: String.valueOf(sheet.engine.executeScript("document.body == null ? '' : document.body.textContent"))));
		// If the FX thread never answers, this returns "" after 10 seconds instead of hanging.
		return text.completeOnTimeout("", 10, TimeUnit.SECONDS).join();
	}

	/** whether the stock's line on the chart marks a day with a note */
	static boolean noteDrawn(String symbol) {
		return AppHarness.onEdt(() -> {
			for (StockChartView view : AppHarness.findAll(StockChartView.class, v -> v.chart != null)) {
				TimeChartModel line = (TimeChartModel) view.chart.getModel(symbol);
				for (int p = 0; line != null && p < line.getPointCount(); p++) {
					// A point carrying a highlight is a day with a note. A missing line or point
					// counts as no note.
					if (line.getPoint(p) != null && line.getPoint(p).getHighlight() != null) {
						return true;
					}
				}
			}
			return false;
		});
	}

	/** brings the home page's Welcome dock forward once the page's docks exist (on the event thread) */
	static boolean showWelcome() {
		// This returns false until the docks exist and the home page is current, so the wait
		// around it tries again.
		if (S.docker == null || !(AppHarness.page() instanceof HoldingPage)) {
			return false;
		}
		S.docker.showFrame("Welcome");
		return true;
	}

	/** the Welcome pad's "Create Stock Screener", named in the wizard's name dialog */
	static PickFilterPage newScreener(String name) {
		AppHarness.waitFor("the welcome pad", () -> showWelcome() && AppHarness.findAll(javax.swing.AbstractButton.class,
				b -> "Create Stock Screener".equals(b.getText())).size() > 0);
		AppHarness.click("Create Stock Screener");
		// The name field is found by the default text "My Screener" it starts with.
		AppHarness.waitFor("the name dialog", () -> AppHarness.findAll(JTextField.class,
				f -> "My Screener".equals(f.getText())).size() > 0);
		AppHarness.onEdt(() -> {
			// The field is found again by its default text: it still holds it until this setText.
			AppHarness.first(JTextField.class, f -> "My Screener".equals(f.getText())).setText(name);
			return null;
		});
		AppHarness.click("OK");
		PickFilterPage page = app.waitForPage(PickFilterPage.class);
		assertEquals(name, page.getLabel());
		return page;
	}

	/** types the text into the named term's box, as a click on it and typing do */
	static void typeInto(String term, String text) {
		typeInto((TermVodel) Env.get(term), text);
	}

	static void typeInto(TermVodel term, String text) {
		AppHarness.onEdt(() -> {
			((TermView) term.getWidget()).edit();
			return null;
		});
		AppHarness.waitFor("the term editor", () -> S.lastFocused instanceof BoxEditor);
		AppHarness.onEdt(() -> {
			BoxEditor<?> editor = (BoxEditor<?>) S.lastFocused;
			editor.setText(text);
			editor.finish();
			return null;
		});
	}

	/** Results > Refresh Results; returns the ranked table the server answered */
	static EyeTable refreshResults(PickFilterPage page) {
		EyeTable before = page.tickers.getSource().getTable();
		AppHarness.clickMenu("Results", "Refresh Results");
		// A new table object with rows marks the server's answer. The old table alone does not
		// pass.
		AppHarness.waitFor("the results", () -> page.tickers.getSource().getTable() != before && rows(page) > 0);
		EyeTable results = page.tickers.getSource().getTable();
		assertNotNull(results);
		assertNotEquals(-1, results.findColumn("TickerId"));
		return results;
	}

	/** Results > Refresh Results on a trading model or pick; returns the chart's new table */
	static EyeTable refreshChart(TradingModelPage page, EyeTable before) {
		AppHarness.clickMenu("Results", "Refresh Results");
		AppHarness.waitFor("the chart", () -> page.viewGraph.getSource().getTable() != before
				&& page.viewGraph.getSource().getRowCount() > 100);
		return page.viewGraph.getSource().getTable();
	}

	static double last(EyeTable table, String column) {
		return ((Number) table.getValueAt(table.getRowCount() - 1, table.findColumn(column))).doubleValue();
	}

	/** the ticker box of the watchlist's new pick dialog, or null */
	static JTextField tickerBox() {
		List<JTextField> fields = AppHarness.findAll(JTextField.class,
				f -> SwingUtilities.getWindowAncestor(f) instanceof java.awt.Dialog && f.getColumns() == 40);
		return fields.isEmpty() ? null : fields.get(0);
	}

	/** the text field of the showing dialog, or null */
	static JTextField dialogField() {
		List<JTextField> fields = AppHarness.findAll(JTextField.class,
				f -> SwingUtilities.getWindowAncestor(f) instanceof java.awt.Dialog);
		return fields.isEmpty() ? null : fields.get(0);
	}

	/** the first row of the tree whose node has that label or name, or -1 */
	static int rowOf(JTree tree, String name) {
		for (int row = 0; row < tree.getRowCount(); row++) {
			ControlNode node = (ControlNode) tree.getPathForRow(row).getLastPathComponent();
			if (name.equals(node.getLabel()) || name.equals(node.getName())) {
				return row;
			}
		}
		return -1;
	}

	/** presses the left mouse button on the tree's row of that name, as a click does */
	static void pressRow(JTree tree, String name) {
		SwingUtilities.invokeLater(() -> {
			int row = rowOf(tree, name);
			if (row < 0) {
				// This is thrown on the event thread, not in the test's thread. The test then
				// fails in its next wait.
				throw new AssertionError("no row " + name);
			}
			Rectangle r = tree.getPathBounds(tree.getPathForRow(row));
			// One press only, at the centre of the row's bounds, with no release or click after
			// it.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	static String filterText() {
		return ((TermVodel) Env.get("filter")).toPrettyString();
	}

	/** whether a showing label, button or text holds the text, tags and runs of spaces aside */
	static boolean shows(String text) {
		// Example: "<b>You need</b>\n  to" is matched as "You need to".
		return AppHarness.shownText().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").contains(text);
	}

	static int leaves(AbstractTreeMapNode node) {
		if (node == null) {
			return 0;
		}
		if (node.isLeaf()) {
			return 1;
		}
		int count = 0;
		for (AbstractTreeMapNode child : node.getChildren()) {
			// Only leaves count, so the groups above them add nothing. A null node counts 0.
			count += leaves(child);
		}
		return count;
	}

	static int rows(PickFilterPage page) {
		// -1 before any table arrives, so a wait for rows > 0 cannot pass on a missing table.
		return page.tickers.getSource().getTable() == null ? -1 : page.tickers.getRowCount();
	}

	/** File > Save of a screener out of date; returns the results that come with the save */
	static EyeTable saveWithResults(PickFilterPage page) {
		EyeTable before = page.tickers.getSource().getTable();
		AppHarness.clickMenu("File", "Save ");
		// This waits for all four: a record id, no unsaved edits, a new table object, and at least
		// one row.
		AppHarness.waitFor("the saved screener's results", () -> page.getRecordId() != null && !page.isDirty()
				&& page.tickers.getSource().getTable() != before && rows(page) > 0);
		return page.tickers.getSource().getTable();
	}

	/** File > Save, then the saved screener loaded again from the home page */
	static PickFilterPage saveAndReopen(PickFilterPage page) {
		AppHarness.clickMenu("File", "Save ");
		// This waits only for the save, not for results, so it also suits a screener whose results
		// are already current.
		AppHarness.waitFor("the screener to be saved", () -> page.getRecordId() != null && !page.isDirty());
		Long id = page.getRecordId();
		AppHarness.goHome();
		Env.submit(() -> NavService.get().goForward(id));
		return app.waitForPage(PickFilterPage.class);
	}
}
