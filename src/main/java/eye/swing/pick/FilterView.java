/*
 * Abstract base for filter editor views. It builds the file, results and editor menus and the
 * refresh, backtest and save toolbar buttons, and manages the result, backtest and trading-rules
 * docks around a FilterPage vodel. Rendering happens in two stages. doRenderBeforeData creates an
 * empty south Results dock and the tear-sheet link. doRenderWithData runs the page's first update
 * and then fills that dock with the ticker map, or removes it when the page has no tickers.
 * updatePage marks results stale, then validates and asks the account data service to update on a
 * ServerWorker. The view fields are shared by these methods, and doNullifyFields releases them
 * all.
 */
package eye.swing.pick;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.TradingRulesVodel;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.BacktestView;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.ResultsMenu;
import eye.swing.strack.EyeToolBar;
import eye.swing.strack.RefView;
import eye.swing.strack.TradingRulesView;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/** Base of Filter Editor */
public abstract class FilterView<PageType extends FilterPage> extends DataEditorView<PageType> {

	/**
	 * Rendered from vodel.tickers in doRenderWithData; it stays null when the page has no tickers
	 * vodel, which is why setOutOfDate and updatePage check it.
	 */
	protected TickerMapView tickers;
	
	/**
	 * Assigned in createScaffold from vodel.backtest; createBacktestButton tolerates null, but
	 * refreshResults and updatePage call isPresent on it directly.
	 */
	public BacktestView backtest;

	protected TradingRulesView trading;
	
	/**
	 * Not assigned in this class; renderTradingRules sets its content pane, so a subclass must
	 * create the dock before calling it.
	 */
	public EyeDock tradingDock;

	@Override
	public void addMenuBarItems(EqMenuBar mb){
		// The file menu is built for the record type of the page currently in Env.
		super.fileMenu = new EyeFileMenu(this, Env.getPage().getRecordType());
		mb.add(super.fileMenu);
		createBacktestMenuItem(mb);
		EyeMenu e = new EditorMenu(this);
		e.addSeparator();
		// The item is constructed with e as its menu and is not kept in a variable; Ctrl+P uses
		// trading.plotPanelView, so it relies on renderTradingRules having run.
		new EyeMenuItem("Add Plot Panel", "control p", e) {

			@Override
			public void actionPerformed(ActionEvent ev) {
				trading.plotPanelView.activate();
			}
		};
		mb.add(e);

		// The base items are added last, so they follow the file, results and editor menus.
		super.addMenuBarItems(mb);
	}

	@Override
	public void customizeToolBar(final EyeToolBar pane) {
		// createBacktestButton returns null when there is no backtest view, and that null is
		// passed to the toolbar as is.
		pane.split();
		pane.add(createRefreshButton()); 
		pane.add(createBacktestButton());		
		pane.add(createSaveButton());
	}

	@Override
	public void doKill() {
		// Teardown must run on the Swing event thread.
		assert SwingUtilities.isEventDispatchThread();
		// When a linked slave pick is still live, the widget is cleared on that view's own vodel
		// before the base teardown runs.
		if (vodel.slavePick != null && vodel.slavePick.isLive()) {
			PageView<?> view = (PageView<?>) vodel.slavePick
					.getWidget();
			if (view != null) {
				view.vodel.clearWidget();
			}
		}
		super.doKill();
	}

	
	@Override
	public void doRestorePage() {
		super.doRestorePage();
		// The primary tickers are cleared without firing an event (false), while clearing the
		// current security fires one (true).
		this.vodel.getPrimaryTickers().setValue(null, false);
		this.vodel.currentSec.setValue((TickerService.Ticker) null, true);
	}

	@Override
	public void goForward(EyeRef ref) {
		// A pickFilter ref is opened through a new PickFilterPage that holds the record; any other
		// type navigates by the ref itself.
		if (ref.recordType.equals(EyeType.pickFilter)) {
			PickFilterPage p = new PickFilterPage();
			p.setRecord(ref);
			NavService.get().goForward(p);
		} else {
			NavService.get().goForward(ref);
		}
	}
	
	@Override
	public void refreshResults(){
		// When a backtest exists, a refresh reruns it only if the Backtest dock is showing, and
		// otherwise does nothing; pages without a backtest use the base refresh.
		if (backtest.isPresent()) {
			if (S.docker.isShowing(EyeDock.Type.Backtest)) {
				backtest.backtestUpdate();
			}
		} else {
			super.refreshResults();
		}
	}
	
	/**
	 * Subclasses turn the as-of date into the page's date range and request an update.
	 */
	public abstract void updateAsOf(Date asOf);
	
	@Override
	public void updatePage(final boolean force) {
		Log.config("Request Page Update with " + force, "server.update");

		// shouldStart decides, with the force flag, whether this request goes ahead at all.
		if (!shouldStart(force))
			return;

		Log.config("Asking to update page", "server.update");
		S.closeTip();

		// Results are marked stale before the server round trip; the loading image in the ticker
		// map is shown only on a forced update.
		if (backtest.isPresent()) {
			backtest.setOutOfDate(true);
		}
		if (tickers != null && force) {
			tickers.doPending("", "lib/images/loading.gif");
		}
		restoreKeyboardFocus();
		
		// The worker reports a validation error and skips the update, otherwise it logs the
		// request and calls the account data service with realWorker.
		doWaitingForServer(new ServerWorker() {

			@Override
			protected void doInBackground() {
				Log.config("Start update page " + Env.getPage(), "server.update");

				// validate returns the error text, or null when the page is valid.
				String err = FilterView.this.vodel.validate();
				if (err != null) {
					SwingRenderingService.get().report(err);
					return;
				}
				// The page description is built only when config logging is enabled for the
				// server.update channel; PickFilterPage logs its range instead.
				if (Log.isConfig("server.update")) {
					FilterPage p = (FilterPage) Env.getPage();
					if (p instanceof PickFilterPage) {
						Log.config("Starting update Filter page " + ((PickFilterPage) p).getRange().toPrettyString(), "server.update");
					} else {
						Log.config("Starting update Filter page " + Env.getPage(), "server.update");
					}
				} 
				((HasAccountDataService) Env.getDataService()).update(realWorker);
				Log.config("Finished update page " + Env.getPage(), "server.update");
			}
		});
	}

	/**
	 * Returns null when no backtest view has been rendered.
	 */
	protected Component createBacktestButton() {
		if (backtest == null) {
			return null;
		}
		return backtest.createBacktestButton();
	}


	protected void createBacktestMenuItem(EqMenuBar mb) {
		// The results menu holds Backtest (Ctrl+B), which reruns the backtest directly; subclasses
		// may override this method to add items.
		resultMenu = new ResultsMenu(this, EyeType.pickFilter) {

			@Override
			protected void customize() {
				new EyeMenuItem("Backtest", "control B", this) {

					@Override
					public void actionPerformed(ActionEvent ev) {
						backtest.backtestUpdate();
					}
				};
			}
		};

		mb.add(resultMenu);
	}	

	@Override
	protected void createScaffold() {
		// The backtest view comes from rendering the page's backtest vodel.
		backtest = render(vodel.backtest);
	}

	@Override
	protected void doNullifyFields() {
		// The base fields are released first, then this class's views and dock.
		super.doNullifyFields();
		tickers = null;
		backtest = null;
		trading = null;
		tradingDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// The dock starts with no content; doRenderWithData either fills it or removes it.
		resultDock = S.docker.south("Results", "table-heatmap-icon", (JComponent) null);
		// For example, with a frame 1000 px high and Sizes.scale(50) returning 50, the height is
		// 0.4 × 1000 − 50 = 350 px.
		int height = (int) resultHeightPercent();
		resultDock.setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, height));
		updateTearsheet();
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		// Precondition: the editor data service must be ready before data rendering.
		assert EditorDataService.get().isReady();
		// A failing first update is reported, and rendering continues so the view still appears.
		try {
			vodel.doFirstUpdate(null);
		} catch (Throwable ex) {
			ServiceEnv.report(ex);
		}
		if (vodel.tickers != null) {
			tickers = renderChild(vodel.tickers);
			resultDock.setContentPane(tickers);
			// Screenshots of the result dock capture the tree map once it exists, and the whole
			// ticker view before that.
			resultDock.screenshot = new Callable<JComponent>() {
				@Override
				public JComponent call() throws Exception {
					if (tickers.treeMap == null) {
						return tickers;
					}
					return tickers.treeMap;
				}
			};
		} else {
			// Pages without a tickers vodel lose the Results dock entirely.
			S.docker.removeFrame(resultDock, false);
		}
		// Backtest widgets are rebuilt for pages already backtested, and the Backtest frame is
		// shown through a LazyAction.
		if (this.vodel.isBacktested()) {
			doRestoreBacktestResults();
		}
	}

	protected void doRestoreBacktestResults() {
		backtest.createBacktestWidgets();
		new LazyAction() {

			@Override
			public void run() {
				S.docker.showFrame("Backtest");
			}
		};
	}

	/**
	 * The title and tooltip are set on the trading vodel before it is rendered into tradingDock.
	 */
	protected void renderTradingRules(String title, String trackingMessage) {
		TradingRulesVodel t = vodel.trading;
		t.setLabel(title);
		t.setToolTip(trackingMessage); 
		trading = render(t);
		tradingDock.setContentPane(trading);
	}

	/**
	 * Returns 40% of the frame height minus a scaled 50 px margin.
	 */
	protected double resultHeightPercent() {
		return .4 * S.frame.getHeight() - Sizes.scale(50);
	}

	@Override
	protected void setOutOfDate(boolean b) {
		// Only the ticker map is flagged here; updatePage flags the backtest separately.
		if (tickers != null) {
			tickers.setOutOfDate(b);
		}
	}
	
	/**
	 * Builds a left-padded panel with tip as a title and s as a message, both docked north, and
	 * registers the panel as a north dock called name with the given icon.
	 */
	protected MigPanel subTab(String name, String tip, String iconName, String s) {
		MigPanel m = new MigPanel(new LC().fill());
		m.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

		m.setUI(Colors.editorUI.copy());
		JLabel title = new JLabel(tip);
		title.setFont(Styles.Fonts.title);
		title.setForeground(Colors.decorative);
		m.add(title, new CC().dockNorth());
		JLabel msg = new JLabel(s);
		msg.setForeground(Colors.decorative);
		m.add(msg, new CC().dockNorth());
		S.docker.north(name, iconName, m);
		msg.setForeground(Colors.decorative);
		m.add(msg, new CC().dockNorth());
		return m;
	}
	
	
	
	/**
	 * Renders the tear-sheet reference as a hyperlink-coloured switch button and listens for
	 * changes to it.
	 */
	protected void updateTearsheet() {
		RefView tearSheet = renderChild(vodel.tearSheet);
		tearSheet.hideDescription();
		tearSheet.setFilter("Tear Sheet");
		tearSheet.button.setText("Switch tear sheet");
		tearSheet.setForeground(Colors.hyperlink);
		ValueChangeEvent.ValueChangeHandler onTsUpdate = new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent ev) {
				// Programmatic changes are ignored; only a user's choice of a non-empty tear sheet
				// forces a page update.
				if (ev.userInput) {
					if (!((FilterPage)Env.getPage()).tearSheet.getValue().isEmpty()) {
						S.root.updatePage(true); // explicitly want to kick off
					}
				}
			}
		};
		vodel.tearSheet.addValueChangeHandler(onTsUpdate);
		tearSheet.button.setText("Switch tear sheet");
	}

}
