/*
 * Concrete editor for pick-filter pages that adds a publish-as-watchlist button, a menu item that
 * polls for backtest results, and trading-rules and editor docks. doRenderBeforeData registers the
 * north trading dock before the base rendering and the editor dock after it. The trading rules are
 * rendered only after the data, into that trading dock. updateAsOf sets the ticker map's date
 * range to a window of up to three months and requests a "past" update. Publishing goes through
 * canLeavePage and then PublishedWatchlistPage, whose constructor creates a watchlist that
 * references this screener.
 */
package eye.swing.pick;

import eye.client.service.stock.ClientPositionService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.page.stock.PickMapVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.ServerWorker;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.ResultsMenu;
import eye.swing.strack.EyeToolBar;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/** Editor for creating filter and then subsequent results,
 * with trading rules
 */
public class PickFilterView<P extends PickFilterPage> extends FilterView<P> {

	public EyeDock editorDock;

	@Override
	public void customizeToolBar(final EyeToolBar pane) {
		// Same buttons as the base toolbar, plus the publish button at the end.
		pane.split();
		pane.add(createRefreshButton()); 
		pane.add(createBacktestButton());		
		pane.add(createSaveButton());
		pane.add(createPublishButton());
	}
	
	@Override
	public void updateAsOf(Date start) {
		// range ends three months after start, but never in the future
		Calendar end = Calendar.getInstance();
		end.setTime(start);
		// For example, with a start one month ago, three months later lies in the future, so the
		// range ends now instead.
		end.add(Calendar.MONTH, 3);
		Calendar now = Calendar.getInstance();
		if (end.after(now)) {
			end = now;
		}
		((PickMapVodel) tickers.vodel).range.high.setValue(end.getTime(), false);
		((PickMapVodel) tickers.vodel).range.low.setValue(start, false);
		
		this.doWaitingForServer(new ServerWorker() {

			@Override
			protected void doInBackground() {
				((HasAccountDataService) Env.getDataService()).update(realWorker, "past", null);
			}
		});
	}
	
	
	@Override
	protected void createBacktestMenuItem(EqMenuBar mb) {
		// Replaces the base results menu so that it adds the polling item.
		resultMenu = new ResultsMenu(this, EyeType.pickFilter) {

			@Override
			protected void customize() {
				new EyeMenuItem("Backtest", "control B", this) {

					@Override
					public void actionPerformed(ActionEvent ev) {
						backtest.backtestUpdate();
					}
				};
				new EyeMenuItem("Poll for Backtest Results", this) {

					@Override
					public void actionPerformed(ActionEvent ev) {
						// Triggers the backtest service's timer and reports a message through the
						// callback it is given.
						ClientBacktestService.get().triggerTimer(
								() -> ServiceEnv.report("Checked for new backtest results"));
					}
				};
			}
		};

		mb.add(resultMenu);
	}	
	
	public static final class PublishedWatchlistPage extends WatchlistPage {
		/**
		 * The constructor runs the whole publish flow: naming, confirmation, the create hook and
		 * navigation.
		 */
		PublishedWatchlistPage(final PickFilterPage page) {
			final EyeRef ref = new EyeRef(page);
			String blankLabel = "My " + page.getSimpleLabel().trim();
			// If the user declines to duplicate an existing watchlist, the constructor returns
			// before the label, onCreate and navigation are set up, so no page is opened.
			if (NavService.get().getMyNode(blankLabel, EyeType.watchlist) != null) {
				if (JOptionPane.showConfirmDialog(eye.swing.S.root, 
						"<HTML>You already have a watchlist <b>" + blankLabel + "</b>. Are you sure you want to create another?", "Already Exists",
						JOptionPane.YES_NO_OPTION) 
						!= JOptionPane.YES_OPTION) {
					return;
				}
				// On confirmation, the label comes from getBlankLabel instead of "My …".
				blankLabel = getBlankLabel();
			}
			setLabel(blankLabel);

			// On creation, the screener ref is added as an input filter, and the description
			// becomes a heading plus the screener's own description unless that contains the
			// quick-start marker.
			onCreate = new Runnable() {
				@Override
				public void run() {
					inFilters.addValue(ref);
					inFilters.updateLastFired();
					String desc = "<h1> Watchlist based on " + page.getSimpleLabel() + "</h1>";
					if (!((PickFilterSummaryVodel)page.summary).description.getValue().contains("StockScreenerQuickStartOverview")) {
						desc += ((PickFilterSummaryVodel)page.summary).description.getValue();
					}
					((FilterSummaryVodel) summary).description.setValue(desc, true);
				}
			};
			NavService.get().goForward(this);
		}

		@Override
		public void doFirstUpdate(Future future) {
			HasAccountDataService.get().save(future);
			NavService.get().needsUpdate = true;
		}
	}

	protected Component createPublishButton() {
		EyeButton publish = new EyeButton() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				// The view's vodel is the page being published.
				final PickFilterPage page = (PickFilterPage) PickFilterView.this.vodel;

				// The watchlist is built only through the canLeavePage callback.
				page.canLeavePage(() -> new PublishedWatchlistPage(page));
			}
		};

		ImageIcon icon = ImageUtil.getScaledIcon("lib/images/watchlist.png", 20, 20);
		publish.setToolTipText("<HTML>Publish as Watchlist<br><i> Creates a new watchlist based on this screener");
		publish.setIcon(icon);
		publish.setBorder(null);
		return publish;
	}	

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		editorDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		// The trading dock must exist before doRenderWithData calls renderTradingRules.
		tradingDock = eye.swing.S.docker.north("Trading Rules", "tradingModel.png");
		super.doRenderBeforeData();
		editorDock = eye.swing.S.docker.north("Editor", "pickFilter.png");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		renderTradingRules("Trading Rules", "<HTML>Apply Trading Rules");
	}

	@Override
	protected void waitingFor() {
		super.waitingFor();
		// The position service is fetched while waiting; the returned instance is not kept.
		ClientPositionService.get();
	}


}
