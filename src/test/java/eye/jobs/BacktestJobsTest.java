package eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.AppHarness;
import eye.page.stock.BackChartView;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.page.stock.OrderVodel;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PortfolioPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.report.FinanceUtil;
import eye.service.stock.report.TableReportService;
import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.common.graph.FxWebView;
import eye.swing.common.graph.ScatterChart;
import eye.swing.common.graph.ScatterChartModel;
import eye.swing.common.graph.TimeBarChart;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.pick.PortfolioSummaryView;
import eye.swing.table.EyeTableWidget;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.vodel.backtest.BackFilterPage;
import eye.vodel.common.graph.TimeReportCompareVodel;
import eye.vodel.page.Env;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Backtests of a screener and the reports on their time chart, driven from the program's start
 * against the in-process stand-in, as the paid demo account. The report tests use the backtest
 * of the first test.
 */
@ExtendWith(AppHarness.OnFailure.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BacktestJobsTest {

	static AppHarness app;

	@BeforeAll
	static void start() throws Exception {
		app = AppHarness.startLoggedIn();
	}

	/** opens the seeded screener from the explorer's record list */
	static PickFilterPage openScreener(String name) {
		Env.submit(() -> NavService.get().goForward(NavService.get().getLoadNode(name, EyeType.pickFilter)));
		AppHarness.waitFor(name, () -> AppHarness.page() instanceof PickFilterPage && AppHarness.page().isRendered()
				&& name.equals(AppHarness.page().getSimpleLabel()));
		return (PickFilterPage) AppHarness.page();
	}

	/** presses a button later on the event thread: the button may open a modal dialog */
	static void press(String text) {
		AbstractButton button = AppHarness.onEdt(() -> AppHarness.first(AbstractButton.class,
				b -> text.equals(b.getText()) || text.equals(b.getToolTipText())));
		SwingUtilities.invokeLater(button::doClick);
	}

	static Dialog dialog(String title) {
		AppHarness.waitFor("the dialog " + title, () -> findDialog(title) != null);
		return AppHarness.onEdt(() -> findDialog(title));
	}

	static Dialog findDialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
				return (Dialog) w;
			}
		}
		return null;
	}

	static BackChartView chart(FilterPage page) {
		return AppHarness.onEdt(() -> (BackChartView) page.backtest.chart.getWidget());
	}

	// J20

	@Test
	@Order(1)
	void backtestDialogRunsTheScreenAndShowsGrowthAndPositions() {
		PickFilterPage page = openScreener("Large Cap");
		press("Backtest");
		dialog("Backtest");
		AppHarness.waitFor("the Run button", () -> !AppHarness.findAll(AbstractButton.class, b -> "Run".equals(b.getText())).isEmpty());
		// the dialog's date range, as its date popup sets it: three years instead of five
		Date start = DateUtil.addYears(DateUtil.getPureDate(), -3);
		AppHarness.onEdt(() -> {
			page.backtest.chart.range.setValue(start, null);
			return null;
		});
		press("Run");
		AppHarness.waitFor("the backtest chart", () -> chart(page) != null && chart(page).chart != null, 60_000);
		assertStartsOn(page, start);
		assertEquals("[trading model, S&P 500]", AppHarness.onEdt(() -> chart(page).chart.getModels().toString()));
		assertTrue(AppHarness.onEdt(() -> page.backtest.map.getSource().getRowCount()) > 0, "positions held");
		AppHarness.waitFor("the dialog to close", () -> findDialog("Backtest") == null);
	}

	/** the first day of the server's backtest, whatever the chart shows of it */
	static long firstDay(FilterPage page) {
		return AppHarness.onEdt(() -> ((Number) page.backtest.chart.getSource().getTable().getValueAt(0, 0)).longValue());
	}

	/** the backtest's first day is the start asked for, or the first market day after it */
	static void assertStartsOn(FilterPage page, Date start) {
		long first = firstDay(page);
		assertTrue(first >= start.getTime() && first < start.getTime() + 5 * 86400000L, "starts on " + start + ": " + new Date(first));
	}

	// J22

	@Test
	@Order(2)
	void timeChartTabsShowTableBreakdownReportAndTilt() {
		PickFilterPage page = (PickFilterPage) AppHarness.page();
		BackChartView view = chart(page);
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Backtest Table");
			return null;
		});
		AppHarness.waitFor("the time table", () -> AppHarness.findAll(EyeTableWidget.class, t -> t.getModel().getRowCount() > 500).size() > 0);
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Backtest by Time");
			return null;
		});
		AppHarness.waitFor("the bars by time", () -> !AppHarness.findAll(TimeBarChart.class, c -> true).isEmpty());
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Backtest Report");
			return null;
		});
		AppHarness.waitFor("the report", () -> view.reportSlave.report != null);
		String report = view.reportSlave.report;
		assertTrue(report.contains("Monthly Returns") && report.contains("Worst Months") && report.contains("Positions"), report);
		assertTrue(report.contains("S&amp; P 500") || report.contains("S& P 500"), "compared with the benchmark");
		assertTrue(!report.contains("?"), "every figure computed");
		// the risk-free rate is a percent, as the returns are: a month of a treasury yield
		Matcher riskFree = Pattern.compile("Monthly Risk Free.*?>([0-9.]+)%", Pattern.DOTALL).matcher(report);
		assertTrue(riskFree.find() && Double.parseDouble(riskFree.group(1)) > 0.01, report);
		// a range of one treasury month averages that month alone, not the one before it too
		EyeTable treasury = FinanceUtil.ensureTreasury();
		assertEquals(treasury.getDoubleAt(1, 2),
				FinanceUtil.calcAvgRiskFreeRateMonthly(treasury.getDate(1, 0), treasury.getDate(0, 0)), 1e-12);
		// a start before the loaded data runs the backtest again, from that start, and the report follows
		Date start = DateUtil.addYears(DateUtil.getPureDate(), -4);
		AppHarness.onEdt(() -> {
			page.backtest.chart.range.setValue(start, null);
			return null;
		});
		AppHarness.waitFor("the re-run", () -> firstDay(page) < DateUtil.addYears(DateUtil.getPureDate(), -3).getTime(), 60_000);
		assertStartsOn(page, start);
		AppHarness.waitFor("the report of the re-run", () -> !report.equals(view.reportSlave.report));
		// save writes the report under the local report folder
		press("save");
		AppHarness.waitFor("the saved report", () -> {
			List<File> files = FileUtil.getFiles(TableReportService.get().getReportDir(), "html");
			return !files.isEmpty();
		});
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Backtest Tilt");
			return null;
		});
		AppHarness.waitFor("the tilt scatter", () -> AppHarness.findAll(ScatterChart.class, c -> c.getModels().stream()
				.anyMatch(m -> m instanceof ScatterChartModel && m.getPointCount() > 100)).size() > 0);
		// a tall chart dock shows the breakdown and the highlight report below the chart, within the dock
		int height = AppHarness.onEdt(() -> {
			S.docker.showFrame("Backtest");
			int old = S.frame.getHeight();
			S.frame.setSize(S.frame.getWidth(), 1600);
			S.frame.validate();
			return old;
		});
		try {
			AppHarness.waitFor("the highlight report", () -> !AppHarness.findAll(FxWebView.class,
					v -> SwingUtilities.isDescendingFrom(v, view) && v.getHeight() > 50 && shownHtml(v).contains("Positions")
							&& SwingUtilities.convertRectangle(v, v.getVisibleRect(), view.getDock()).getMaxX() <= view.getDock().getWidth()
							&& v.getVisibleRect().width == v.getWidth()).isEmpty());
		} finally {
			AppHarness.onEdt(() -> {
				S.frame.setSize(S.frame.getWidth(), height);
				S.frame.validate();
				return null;
			});
		}
	}

	// J23

	@Test
	@Order(3)
	void savedReportIsComparedWithTheCurrentPositions() {
		PickFilterPage page = (PickFilterPage) AppHarness.page();
		BackChartView view = chart(page);
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Backtest Report");
			return null;
		});
		AppHarness.waitFor("the report", () -> view.reportSlave.report != null);
		press("compare");
		Dialog compare = dialog("Compare against previous versions");
		ControlTreeView tree = AppHarness.onEdt(() -> AppHarness.findAll(ControlTreeView.class,
				v -> SwingUtilities.getWindowAncestor(v) == compare).get(0));
		TimeReportCompareVodel.CompareNode saved = AppHarness.onEdt(() -> firstCompareNode((TreeNode) tree.getSource().getRoot()));
		assertNotNull(saved, "the report saved by the report test is listed");
		// a click on the saved report shows how its positions differ from the current ones
		AppHarness.onEdt(() -> {
			tree.fire(saved);
			return null;
		});
		String html = AppHarness.onEdt(() -> saved.getDescription());
		assertTrue(html.contains("Position Differences"), html);
		AppHarness.onEdt(() -> {
			AppHarness.button(compare, "Done").doClick();
			return null;
		});
	}

	static TimeReportCompareVodel.CompareNode firstCompareNode(TreeNode node) {
		if (node instanceof TimeReportCompareVodel.CompareNode) {
			return (TimeReportCompareVodel.CompareNode) node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			TimeReportCompareVodel.CompareNode found = firstCompareNode(node.getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * runs the backtest, which the server answers as too slow, and sends it to the background; a
	 * start, if given, is typed into the dialog's date as a user does: its editor, then Enter
	 */
	static void sendToBackground(String label, String start) {
		// a backtest asked while the page still prepares an update is turned away
		AppHarness.waitFor("the page to be idle", () -> !S.root.isPreparingUpdate());
		press("Backtest");
		dialog("Backtest");
		if (!AppHarness.onEdt(() -> AppHarness.findAll(AbstractButton.class, b -> "Run".equals(b.getText())).isEmpty())) {
			if (start != null) {
				FieldView<?> box = AppHarness.onEdt(() -> (FieldView<?>) ((FilterPage) AppHarness.page()).backtest.chart.range.low.getWidget());
				AppHarness.onEdt(() -> {
					box.showEditor();
					return null;
				});
				AppHarness.waitFor("the date editor", () -> !AppHarness.findAll(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, box)).isEmpty());
				AppHarness.onEdt(() -> {
					JTextField editor = AppHarness.first(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, box));
					editor.setText(start);
					editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
					return null;
				});
			}
			press("Run");
		}
		Dialog options = dialog("Background Backtest");
		AppHarness.onEdt(() -> {
			AppHarness.findAll(JTextField.class, f -> SwingUtilities.getWindowAncestor(f) == options).get(0).setText(label);
			AppHarness.button(options, "OK").doClick();
			return null;
		});
		AppHarness.waitFor("the dialogs to close", () -> findDialog("Background Backtest") == null && findDialog("Backtest") == null);
	}

	static String shownText() {
		return AppHarness.shownText();
	}

	// J21

	@Test
	@Order(4)
	void slowBacktestGoesToTheBackgroundAndIsLaunchedFromTheList() {
		PickFilterPage page = openScreener("Value Dividend Payers");
		// a start typed into the dialog, before the five years the page holds data for
		Date start = DateUtil.addYears(DateUtil.getPureDate(), -7);
		app.server.setBacktestSeconds(0);
		try {
			// a task without a label is refused, and the user is told why
			sendToBackground("", DateUtil.editFormat.format(start));
			AppHarness.waitFor("the refusal", () -> AppHarness.messages().contains("needs a label"));
			sendToBackground("value payers", null);
		} finally {
			app.server.setBacktestSeconds(30);
		}
		// the dates of a run are no edit of the screener
		assertFalse(AppHarness.onEdt(page::isDirty));
		// the Results menu's poll asks to load the finished backtest
		AppHarness.waitFor("the question whether to load it", () -> {
			Dialog question = findDialog("");
			if (question != null && AppHarness.findAll(JLabel.class, l -> SwingUtilities.isDescendingFrom(l, question)
					&& String.valueOf(l.getText()).contains("value payers backtest")).size() > 0) {
				AppHarness.button(question, "Yes").doClick();
				return true;
			}
			AppHarness.clickMenu("Results", "Poll For Backtest Results");
			AppHarness.sleep(500);
			return false;
		}, 60_000);
		BackFilterPage launched = app.waitForPage(BackFilterPage.class);
		AppHarness.waitFor("the launched backtest", () -> chart(launched) != null && chart(launched).chart != null);
		assertStartsOn(launched, start);
		// the seeded screener belongs to another account, so saving the backtest would make a new record
		assertNull(AppHarness.onEdt(() -> launched.getRecordId()));
		// the home page lists the task
		AppHarness.goHome();
		AppHarness.waitFor("the task to be listed as ready", () -> {
			S.docker.showFrame("Recent Backtests");
			List<EyeTableWidget> tables = AppHarness.findAll(EyeTableWidget.class, t -> t.getModel().getRowCount() > 0);
			if (tables.isEmpty()) {
				AppHarness.findAll(AbstractButton.class, b -> "Refresh data".equals(b.getText()) || "Check for backtest".equals(b.getText()))
						.forEach(AbstractButton::doClick);
				return false;
			}
			return "ready".equals(tables.get(0).getModel().getValueAt(0, 0))
					&& "value payers".equals(tables.get(0).getModel().getValueAt(0, 1));
		});
		// clear all empties the list
		AppHarness.click("Clear All");
		AppHarness.waitFor("the empty list", () -> shownText().contains("You have no recent backtests"));
	}

	// J24

	@Test
	@Order(5)
	void portfolioSummaryShowsTheHighlightReportOfItsTrades() throws Exception {
		goHome();
		AppHarness.waitFor("the simulator button", () -> {
			S.docker.showFrame("Welcome");
			return !AppHarness.findAll(AbstractButton.class, b -> "Connect to Simulator".equals(b.getText())).isEmpty();
		});
		press("Connect to Simulator");
		Dialog select = dialog("Select Virtual Portfolio");
		AppHarness.onEdt(() -> {
			AppHarness.findAll(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, select)).get(1).setText("Highlight Fund");
			return null;
		});
		press("Create");
		AppHarness.waitFor("the portfolio", () -> BrokerageService.get() instanceof SimBrokerageService
				&& ((SimBrokerageService) BrokerageService.get()).isConnected());
		importTrade("s-GE-US", 10, 40.0, 60);
		importTrade("s-ABCT-US", 20, 25.0, 30);
		goHome();
		AppHarness.waitFor("the portfolio button", () -> {
			S.docker.showFrame("Welcome");
			return !AppHarness.findAll(AbstractButton.class, b -> "Portfolio Analysis".equals(b.getText())).isEmpty();
		});
		press("Portfolio Analysis");
		PortfolioPage page = app.waitForPage(PortfolioPage.class);
		AppHarness.waitFor("both positions", () -> page.backtest.map.getSource().getRowCount() == 2);
		FxWebView summary = AppHarness.onEdt(() -> AppHarness.findAll(FxWebView.class,
				v -> SwingUtilities.getAncestorOfClass(PortfolioSummaryView.class, v) != null).get(0));
		AppHarness.waitFor("the highlight report", () -> {
			String text = shownHtml(summary);
			return text.contains("Positions") && text.contains("Total value") && summary.getHeight() > 50;
		});
		String text = shownHtml(summary);
		assertTrue(text.contains("% Winners") || text.contains("Winners"), text);
	}

	static void goHome() {
		AppHarness.goHome();
	}

	/** fills and sends the Welcome pad's import dialog */
	static void importTrade(String ticker, int shares, double price, int daysAgo) {
		goHome();
		AppHarness.waitFor("the import button", () -> {
			S.docker.showFrame("Welcome");
			return !AppHarness.findAll(AbstractButton.class, b -> "Import Trades".equals(b.getText())).isEmpty();
		});
		press("Import Trades");
		dialog("Import Trade");
		AppHarness.onEdt(() -> {
			OrderVodel order = (OrderVodel) Env.get("import-order");
			order.ticker.setValue(ticker, true);
			order.shares.setValue(shares, true);
			order.price.setValue(price, true);
			order.date.setValue(new Date(System.currentTimeMillis() - daysAgo * 86400000L), true);
			return null;
		});
		press("OK");
		AppHarness.waitFor("the dialog to close", () -> findDialog("Import Trade") == null);
	}

	/** the text of the web view's page, read on the FX thread */
	static String shownHtml(FxWebView view) {
		CompletableFuture<String> html = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				html.complete(view.engine == null ? "" : String.valueOf(view.engine.executeScript("document.documentElement.innerText")));
			} catch (Throwable t) {
				html.complete("");
			}
		});
		try {
			return html.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			return "";
		}
	}
}
