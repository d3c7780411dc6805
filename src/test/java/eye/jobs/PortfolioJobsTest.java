package eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.grid.SortableTable;

import eye.AppHarness;
import eye.client.connection.ClientConnectionService;
import eye.EyeConstants;
import eye.page.stock.AccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.page.stock.OrderVodel;
import eye.page.stock.PortfolioPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.IBService;
import eye.service.integration.SimBrokerageService;
import eye.service.integration.TradeKingService;
import eye.service.stock.report.TableReportService;
import eye.swing.S;
import eye.swing.common.table.TableView;
import eye.swing.table.EyeTableWidget;
import eye.swing.treemap.TickerMapView;
import eye.vodel.common.TableVodel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The simulated portfolios, their trades and analysis, and the brokerages that cannot be
 * reached, driven from the program's start against the in-process stand-in as the paid demo
 * account. The tests share one program; each one first makes sure of the portfolio it needs.
 */
@ExtendWith(AppHarness.OnFailure.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortfolioJobsTest {

	static AppHarness app;

	@BeforeAll
	static void start() throws Exception {
		app = AppHarness.startLoggedIn();
	}

	/** J29: create (a bad name first), create a second, clear and delete it, join the first by key, log in again */
	@Test
	@Order(1)
	void managesSimulatedPortfolios() {
		home();
		clickLater("Connect to Simulator");
		dialog("Select Virtual Portfolio");
		type("Select Virtual Portfolio", 1, "ab");
		clickLater("Create");
		AppHarness.waitFor("the refusal of a short name", () -> AppHarness.shownText().contains("between 3 and 20 characters"));
		// the refusal's popup shows over the dialog, which stays open, not beneath it over the frame
		Dialog select = dialog("Select Virtual Portfolio");
		assertFalse(AppHarness.onEdt(() -> AppHarness.findAll(com.jidesoft.popup.JidePopup.class,
				p -> SwingUtilities.getWindowAncestor(p).getOwner() == select).isEmpty()));
		type("Select Virtual Portfolio", 1, "My  Fund");
		clickLater("Create");
		AppHarness.waitFor("My Fund to be active", () -> "My Fund".equals(sim().getPortName()) && sim().isConnected());
		String myKey = sim().code;
		assertEquals(100000, sim().buyingPower, 0.001);

		menu("Simulator: My Fund", "Switch Portfolio");
		dialog("Select Virtual Portfolio");
		type("Select Virtual Portfolio", 1, "Second Fund");
		clickLater("Create");
		AppHarness.waitFor("Second Fund to be active", () -> "Second Fund".equals(sim().getPortName()));
		assertEquals(List.of("My Fund", "Second Fund"), portfolioNames());

		PageVodel before = AppHarness.page();
		menu("Simulator: Second Fund", "Clear Portfolio");
		answer("Clear Portfolio", "Yes");
		AppHarness.waitFor("the home page again with Second Fund", () -> AppHarness.page() != before
				&& AppHarness.page() instanceof HoldingPage && AppHarness.page().isRendered() && sim() != null && "Second Fund".equals(sim().getPortName()));
		PageVodel cleared = AppHarness.page();
		menu("Simulator: Second Fund", "Delete Portfolio");
		answer("Delete Portfolio", "Yes");
		AppHarness.waitFor("the home page without a portfolio", () -> AppHarness.page() != cleared
				&& AppHarness.page() instanceof HoldingPage && AppHarness.page().isRendered() && sim() != null
				&& sim().isReady() && !sim().isConnected());
		assertEquals(List.of("My Fund"), portfolioNames());

		home();
		clickLater("Connect to Simulator");
		dialog("Select Virtual Portfolio");
		type("Select Virtual Portfolio", 0, myKey);
		clickLater("Join");
		AppHarness.waitFor("My Fund to be joined", () -> "My Fund".equals(sim().getPortName()) && sim().isConnected());
		// a log in with the empty My Fund active connects to it, as a start does, whose help index
		// comes slowly
		AppHarness.hostsDelay = 1500;
		try {
			app.login(AppHarness.USER, AppHarness.PASSWORD);
		} finally {
			AppHarness.hostsDelay = 0;
		}
		home();
		AppHarness.waitFor("My Fund connected at log in", () -> sim() != null && sim().isConnected()
				&& AppHarness.shownText().contains("Simulator: My Fund"));
	}

	/** J27: import trades from the Welcome page and from the portfolio's Trades dock (an empty one first) */
	@Test
	@Order(2)
	void importsTradesIntoTheSimulator() {
		ensurePortfolio();
		double cash = sim().buyingPower;
		home();
		clickLater("Import Trades");
		dialog("Import Trade");
		fillOrder("s-GE-US", 10, 40.0, 30);
		clickLater("OK");
		AppHarness.waitFor("the import to reach the cash", () -> sim().buyingPower < cash);
		assertEquals(cash - 400, sim().buyingPower, 0.001);
		waitForServer("the server to hold the trade", () -> orderTickers().contains("s-GE-US"));
		// the order typed is not part of the home page: leaving it asks nothing
		assertFalse(AppHarness.onEdt(AppHarness.page()::isDirty));

		openPortfolio();
		dock("Trades");
		clickLater("Import Trades");
		dialog("Import Trade");
		clickLater("OK");
		AppHarness.waitFor("the refusal of an empty order", () -> AppHarness.shownText().contains("Shares cannot be 0"));
		// dated today: on a weekend after the stand-in market's last day, which the analysis (J26) counts all the same
		fillOrder("s-ABCT-US", 20, 25.0, 0);
		PageVodel before = AppHarness.page();
		clickLater("OK");
		// the trades dock builds a new page in the background and shows it
		AppHarness.waitFor("a new portfolio page with both trades", () -> AppHarness.page() != before
				&& AppHarness.page() instanceof PortfolioPage && AppHarness.page().isRendered()
				&& ((PortfolioPage) AppHarness.page()).orders.getSource().getRowCount() == 2);
		assertEquals(List.of("s-GE-US", "s-ABCT-US"), orderTickers());
		// the trades dock's import stores the order typed and moves the cash as the Welcome pad's does
		assertEquals(cash - 400 - 500, sim().buyingPower, 0.001);
		EyeTable orders = (EyeTable) ClientConnectionService.get().get("PortfolioWorld/retrieveTrades").require("orders");
		orders.init();
		assertEquals("BOUGHT", orders.getValueAt(1, "type"));

		// J29: switched to another portfolio, whose home page is reloaded, and back: the home map
		// shows the held securities again by its next update, with no reload
		String fund = sim().getPortName();
		home();
		menu("Simulator: " + fund, "Switch Portfolio");
		type("Select Virtual Portfolio", 1, "Other Fund");
		clickLater("Create");
		AppHarness.waitFor("Other Fund to be active", () -> "Other Fund".equals(sim().getPortName()));
		PageVodel other = AppHarness.page();
		AppHarness.clickMenu("File", "Reload ");
		AppHarness.waitFor("the reloaded home page", () -> AppHarness.page() != other);
		HoldingPage home = AppHarness.settle(HoldingPage.class);
		menu("Simulator: Other Fund", "Switch Portfolio");
		Dialog select = dialog("Select Virtual Portfolio");
		SwingUtilities.invokeLater(() -> AppHarness.first(JComboBox.class, c -> SwingUtilities.isDescendingFrom(c, select))
				.setSelectedItem(fund));
		AppHarness.waitFor(fund + " to be active again", () -> fund.equals(sim().getPortName()));
		AppHarness.waitFor("the held security on the home map", () -> home.tickers.getSource().getTable() != null
				&& home.tickers.getSource().getTable().createRowMap(0).containsKey("s-GE-US"));
	}

	/** J26: the portfolio page's trades, chart, map and summary report; a trade deleted from its row */
	@Test
	@Order(3)
	void analysesThePortfolioAndDeletesATrade() {
		ensurePortfolio();
		if (orderTickers().size() < 2) {
			importsTradesIntoTheSimulator();
		}
		openPortfolio();
		PortfolioPage page = (PortfolioPage) AppHarness.page();
		int trades = orderTickers().size();
		String report = AppHarness.onEdt(() -> {
			assertEquals(trades, page.orders.getSource().getRowCount());
			assertTrue(page.backtest.chart.getSource().getRowCount() > 1, "the growth chart has days");
			assertEquals(2, page.backtest.map.getSource().getRowCount());
			EyeTable summary = ((TableVodel) Env.require("summaryTable")).getSource().getTable();
			assertEquals(2, ((Number) summary.getValueAt(0, "Positions")).intValue());
			return TableReportService.get().createPortfolioHighlightTimeReport(page.backtest.chart.getSource(),
					page.backtest.map.getSource(), page.getSimpleLabel());
		});
		assertTrue(report.contains("Total value") && report.contains("Positions"), report);

		// a tile of the positions map pops up the security
		AppHarness.waitFor("the positions map", () -> {
			TickerMapView map = (TickerMapView) page.backtest.map.getWidget();
			return map != null && map.treeMap != null && map.treeMap.isShowing() && map.treeMap.getModel().getRoot() != null;
		});
		AppHarness.onEdt(() -> {
			TickerMapView map = (TickerMapView) page.backtest.map.getWidget();
			Point leaf = new Point(5, 5);
			while (leaf.y < map.treeMap.getHeight()
					&& (map.treeMap.getNodeAt(leaf.x, leaf.y) == null || !map.treeMap.getNodeAt(leaf.x, leaf.y).isLeaf())) {
				leaf.translate(10, 10);
			}
			map.treeMap.dispatchEvent(new MouseEvent(map.treeMap, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					leaf.x, leaf.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		AppHarness.waitFor("the popup", () -> S.tip != null && S.tip.isShowing()
				&& !AppHarness.findAll(AbstractButton.class, b -> "View graph".equals(b.getText())).isEmpty());
		AppHarness.onEdt(() -> {
			S.tip.hide();
			return null;
		});

		// the table of daily returns shows its days as dates
		dock("Backtest Table");
		AppHarness.waitFor("the table of daily returns", () -> !AppHarness.findAll(EyeTableWidget.class, t -> t.getModel() == page.backtest.chart.getSource()).isEmpty());
		AppHarness.onEdt(() -> {
			JTable body = AppHarness.first(EyeTableWidget.class, t -> t.getModel() == page.backtest.chart.getSource()).getBodyTable();
			JLabel day = (JLabel) body.prepareRenderer(body.getCellRenderer(0, 0), 0, 0);
			assertEquals(EyeType.Date.format(page.backtest.chart.getSource().getFirstDate()), day.getText());
			return null;
		});

		dock("Trades");
		AppHarness.onEdt(() -> {
			TableView view = AppHarness.first(TableView.class, v -> v.vodel == page.orders);
			SortableTable table = view.tableWidget.getBodyTable();
			int row = 0;
			while (!"s-GE-US".equals(view.tableWidget.getRowAsMap(row).get("ticker-id"))) {
				row++;
			}
			table.setRowSelectionInterval(row, row);
			table.setColumnSelectionInterval(0, 0);
			Rectangle cell = table.getCellRect(row, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 1, false));
			return null;
		});
		clickLater("Delete Trade");
		waitForServer("the trade to be deleted", () -> List.of("s-ABCT-US").equals(orderTickers()));
	}

	/** J31: Interactive Brokers chosen in the account settings; no program of the broker answers on any port */
	@Test
	@Order(10)
	void interactiveBrokersFindsNoGatewayAndSaysHowToStartOne() {
		chooseBrokerage("Interactive Brokers");
		AppHarness.waitFor("the brokerage to be Interactive Brokers", () -> BrokerageService.get() instanceof IBService);
		// connecting on its own tries 7496, 7497, 4001 and 4002 in turn; none answers, so the dialog tells what to start
		AppHarness.waitFor("the connect button", () -> {
			S.docker.showFrame("Welcome");
			return !AppHarness.findAll(AbstractButton.class, b -> "Connect to IB".equals(b.getText())).isEmpty();
		});
		dialog("Connect to Interactive Brokers");
		assertFalse(BrokerageService.isLive());
		// the save connected, and so did home as it reloaded the account: each attempt tells
		AppHarness.waitFor("the dialogs to close", () -> {
			Dialog shown = findDialog("Connect to Interactive Brokers");
			if (shown != null) {
				AppHarness.button(shown, "Close").doClick();
			}
			return shown == null;
		});
		chooseBrokerage("Simulator");
		AppHarness.waitFor("the simulator again", () -> sim() != null && sim().isConnected());
	}

	/** J32: Ally chosen in the account settings; connecting asks the server for Ally's page, which cannot be had */
	@Test
	@Order(11)
	void allyConnectFailsWithTheServersMessage() {
		chooseBrokerage(EyeConstants.Brokerage.ALLY);
		AppHarness.waitFor("the brokerage to be Ally", () -> BrokerageService.get() instanceof TradeKingService);
		clickLater("Connect to Ally");
		// the dialog first asks the server for Ally's authorization page; the stand-in cannot reach Ally
		AppHarness.waitFor("the failure to be shown", () -> AppHarness.messages().contains("cannot reach the brokerage"));
		assertFalse(BrokerageService.isLive());
		assertEquals(null, findDialog("Connect to Ally"));
		chooseBrokerage("Simulator");
		AppHarness.waitFor("the simulator again", () -> sim() != null && sim().isConnected());
	}

	/** J28: the debug menu of an admin's portfolio page imports trades from a TSV file (a bad symbol among them) and exports them */
	@Test
	@Order(20)
	void importsAndExportsTradesAsTsvFiles() throws Exception {
		app.server.setPaid("test", true);
		app.login("test", "test");
		ensurePortfolio();
		openPortfolio();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		File in = new File(app.dir, "trades.tsv");
		Files.writeString(in.toPath(), "Symbol\tDate\tQuantity\tPrice\n"
				+ "GE\t" + day.format(new Date(System.currentTimeMillis() - 30 * 86400000L)) + "\t10\t40\n"
				+ "NOSUCH\t" + day.format(new Date(System.currentTimeMillis() - 25 * 86400000L)) + "\t5\t10\n"
				+ "ABCT\t" + day.format(new Date(System.currentTimeMillis() - 20 * 86400000L)) + "\t4\t25\n");
		importTrades(in, 2);
		// the row of the unknown symbol is reported and left out
		assertEquals(List.of("s-GE-US", "s-ABCT-US"), orderTickers());

		File out = new File(app.dir, "exported.tsv");
		menuBarItem("Debug", "Export Trades");
		choose(out);
		AppHarness.waitFor("the export file", () -> out.length() > 0);
		String exported = Files.readString(out.toPath());
		assertTrue(exported.startsWith("Company\tSymbol\tDate\tQuantity\tValue"), exported);
		assertTrue(exported.contains("\tGE\t") && exported.contains("\tABCT\t") && exported.contains("400"), exported);
		// the exported file imports back
		importTrades(out, 4);
		assertEquals(List.of("s-GE-US", "s-ABCT-US", "s-GE-US", "s-ABCT-US"), orderTickers());

		// an Interactive Brokers statement (CSV): only its "Trades" section's order rows are imported,
		// and an order row of an unknown symbol is left out
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
		File ib = new File(app.dir, "statement.csv");
		Files.writeString(ib.toPath(), "Statement,Header,Field Name,Field Value\n"
				+ "Statement,Data,Title,Activity Statement\n"
				+ "Trades,Header,DataDiscriminator,Asset Category,Currency,Symbol,Date/Time,Quantity,T. Price,Proceeds,Basis,Code\n"
				+ "Trades,Data,Order,Stocks,USD,CLDX,\"" + time.format(new Date(System.currentTimeMillis() - 15 * 86400000L))
				+ "\",8,20,-160,-160,O\n"
				+ "Trades,SubTotal,,Stocks,USD,CLDX,,8,,-160,-160,\n"
				+ "Trades,Data,Order,Stocks,USD,NOSUCH,\"" + time.format(new Date(System.currentTimeMillis() - 12 * 86400000L))
				+ "\",5,10,-50,-50,O\n"
				+ "Trades,Data,Order,Stocks,USD,GE,\"" + time.format(new Date(System.currentTimeMillis() - 10 * 86400000L))
				+ "\",-10,45,450,-400,C\n"
				+ "Dividends,Header,Currency,Date,Description,Amount\n");
		importTrades(ib, 6);
		assertEquals(List.of("s-GE-US", "s-ABCT-US", "s-GE-US", "s-ABCT-US", "s-CLDX-US", "s-GE-US"), orderTickers());
	}

	/** J2: logging in through Ally from the login page's options; the server cannot reach Ally, which is shown */
	@Test
	@Order(30)
	void allyLoginShowsThatAllyCannotBeReached() {
		app.logout();
		menuBarItem("Options", "Login With Ally");
		AppHarness.waitFor("the Ally login", () -> !AppHarness.findAll(AbstractButton.class,
				b -> "Connect to Ally".equals(b.getText())).isEmpty());
		clickLater("Connect to Ally");
		// the Ally user is logged out and the login page rebuilt, its button showing again, with the failure
		AppHarness.waitFor("the Ally login again", () -> AppHarness.page() instanceof LoginPage
				&& !AppHarness.findAll(AbstractButton.class, b -> "Connect to Ally".equals(b.getText())).isEmpty());
		AppHarness.waitFor("the failure to be shown", () -> AppHarness.shownText().contains("cannot reach the brokerage"));
		menuBarItem("Options", "Stockview Login");
		AppHarness.waitFor("the login form again", () -> !AppHarness.findAll(AbstractButton.class,
				b -> "Login".equals(b.getText())).isEmpty());
	}

	/** picks the item of the frame's menu later, for items that reload the page or open modal dialogs */
	private static void menuBarItem(String menu, String item) {
		JMenuItem found = AppHarness.onEdt(() -> {
			for (Component c : S.frame.getJMenuBar().getComponents()) {
				if (c instanceof JMenu && menu.equals(((JMenu) c).getText())) {
					for (Component i : ((JMenu) c).getMenuComponents()) {
						if (i instanceof JMenuItem && item.equals(((JMenuItem) i).getText())) {
							return (JMenuItem) i;
						}
					}
				}
			}
			throw new AssertionError("No menu item " + menu + " > " + item);
		});
		SwingUtilities.invokeLater(found::doClick);
	}

	/** Debug > Import Trades with the file; the portfolio page reloads with that many trades */
	private static void importTrades(File file, int trades) {
		PageVodel before = AppHarness.page();
		menuBarItem("Debug", "Import Trades");
		choose(file);
		AppHarness.waitFor("the portfolio page to show the imported trades", () -> AppHarness.page() != before
				&& AppHarness.page() instanceof PortfolioPage && AppHarness.page().isRendered()
				&& ((PortfolioPage) AppHarness.page()).orders.getSource().getRowCount() == trades);
	}

	/** picks the file in the file chooser that shows */
	private static void choose(File file) {
		AppHarness.waitFor("the file chooser", () -> !AppHarness.findAll(JFileChooser.class, c -> true).isEmpty());
		AppHarness.onEdt(() -> {
			JFileChooser chooser = AppHarness.first(JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	/** picks the brokerage in Account Settings, which saves it, and goes home, which reloads the account */
	private static void chooseBrokerage(String brokerage) {
		home();
		clickLater("Account Settings");
		AccountPage account = app.waitForPage(AccountPage.class);
		// the account's record fills the page after it shows, so the choice is picked again until saved
		waitForServer("the account to hold " + brokerage, () -> {
			if (AppHarness.onEdt(() -> account.getRecordId() != null && !brokerage.equals(String.valueOf(account.summary.brokerage.getValue())))) {
				AccountJobsTest.pickBrokerage(account, brokerage);
			}
			return brokerage.equals(ClientConnectionService.get().get("AccountControl/loadUserPrefs").get("brokerage"));
		});
		AppHarness.waitFor("the page's update to end", () -> !S.root.isPreparingUpdate());
		home();
	}

	private static SimBrokerageService sim() {
		return Env.get() == null ? null : (SimBrokerageService) BrokerageService.get();
	}

	/** the home page's Welcome dock */
	private static void home() {
		AppHarness.goHome();
		dock("Welcome");
	}

	private static void dock(String name) {
		AppHarness.waitFor("the dock " + name, () -> {
			if (S.docker == null || AppHarness.page() == null || !AppHarness.page().isRendered()) {
				return false;
			}
			S.docker.showFrame(name);
			return true;
		});
	}

	/** a connected portfolio, made through the dialog when there is none */
	private static void ensurePortfolio() {
		if (sim() == null || !sim().isConnected()) {
			home();
			clickLater("Connect to Simulator");
			dialog("Select Virtual Portfolio");
			type("Select Virtual Portfolio", 1, "My Fund");
			clickLater("Create");
			AppHarness.waitFor("a portfolio", () -> sim().isConnected());
		}
	}

	private static void openPortfolio() {
		home();
		clickLater("Portfolio Analysis");
		app.waitForPage(PortfolioPage.class);
	}

	/** fills the import dialog's order as a user would: ticker, shares, price and the date days ago */
	private static void fillOrder(String ticker, int shares, double price, int daysAgo) {
		AppHarness.onEdt(() -> {
			OrderVodel order = (OrderVodel) Env.get("import-order");
			order.ticker.setValue(ticker, true);
			order.shares.setValue(shares, true);
			order.price.setValue(price, true);
			order.date.setValue(new Date(System.currentTimeMillis() - daysAgo * 86400000L), true);
			return null;
		});
	}

	/** polls the condition, which asks the server, on the test's thread (the program asks it off the event thread too) */
	private static void waitForServer(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + AppHarness.TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			AppHarness.sleep(100);
		}
	}

	/** the tickers of the active portfolio's orders, as the server keeps them */
	private static List<String> orderTickers() {
		if (Env.get() == null || ClientConnectionService.get() == null) {
			// between two pages: nothing to ask with yet
			return List.of("?");
		}
		EyeRecord reply = ClientConnectionService.get().get("PortfolioWorld/retrieveTrades");
		EyeTable orders = (EyeTable) reply.require("orders");
		orders.init();
		List<String> tickers = new ArrayList<>();
		for (int row = 0; row < orders.getRowCount(); row++) {
			tickers.add((String) orders.getValueAt(row, "ticker-id"));
		}
		return tickers;
	}

	/** the account's portfolios, as the server lists them */
	private static List<String> portfolioNames() {
		EyeTable table = (EyeTable) ClientConnectionService.get().get("PortfolioWorld/retrieveAll").require("portfolios");
		table.init();
		List<String> names = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			names.add((String) table.getValueAt(row, 0));
		}
		return names;
	}

	/** presses the button later on the event thread, for buttons that open modal dialogs */
	private static void clickLater(String text) {
		AppHarness.waitFor("the button " + text, () -> !AppHarness.findAll(AbstractButton.class,
				b -> text.equals(b.getText()) && b.isEnabled()).isEmpty());
		AbstractButton button = AppHarness.onEdt(
				() -> AppHarness.first(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** opens the brokerage button's menu and picks the item */
	private static void menu(String brokerageButton, String item) {
		AppHarness.waitFor("the brokerage button " + brokerageButton, () -> {
			S.docker.showFrame("Welcome");
			return !AppHarness.findAll(AbstractButton.class, b -> brokerageButton.equals(b.getText())).isEmpty();
		});
		AppHarness.click(brokerageButton);
		AppHarness.waitFor("the menu item " + item,
				() -> !AppHarness.findAll(AbstractButton.class, b -> item.equals(b.getText())).isEmpty());
		clickLater(item);
		AppHarness.onEdt(() -> {
			for (JPopupMenu popup : AppHarness.findAll(JPopupMenu.class, p -> true)) {
				popup.setVisible(false);
			}
			return null;
		});
	}

	private static Dialog dialog(String title) {
		AppHarness.waitFor("the dialog " + title, () -> findDialog(title) != null);
		return AppHarness.onEdt(() -> findDialog(title));
	}

	private static Dialog findDialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
				return (Dialog) w;
			}
		}
		return null;
	}

	private static void answer(String title, String button) {
		AppHarness.waitFor("the question " + title, () -> AppHarness.answerDialog(title, button));
	}

	/** types into the dialog's n-th text field */
	private static void type(String title, int n, String text) {
		Dialog d = dialog(title);
		AppHarness.onEdt(() -> {
			List<JTextField> fields = new ArrayList<>();
			for (JTextField f : AppHarness.findAll(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, d))) {
				fields.add(f);
			}
			fields.get(n).setText(text);
			return null;
		});
	}
}
