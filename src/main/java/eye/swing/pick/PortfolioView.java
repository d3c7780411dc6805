/*
 * Shows a portfolio page. While data is calculated it shows a loading panel, then the overview
 * plus a "Trades" dock holding the orders table. Imported trades go to the simulated brokerage in
 * the background, after which requestLazyUpdate builds a fresh page and reloads from it. The view
 * has no backtest or save button, and updatePage saves a dirty strategy before reloading.
 */
package eye.swing.pick;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.PortfolioDataService;
import eye.page.stock.PortfolioPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.common.table.TableView;
import eye.swing.menu.EqMenuBar;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.ImportStockDialog;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JLabel;

/**
 * A view of a portfolio: an overview, plus a dock with the portfolio's trades
 * (orders), which can be extended by importing trades.
 */
public class PortfolioView extends FilterView<PortfolioPage> {

	@Override
	public void addMenuBarItems(final EqMenuBar bar) {
		bar.add(new EditorMenu(this));
	}

	EyeDock tradeDock;

	public boolean reloadOnRestore = false;

	private EyeButton importTrades;

	/**
	 * As-of dates are not supported here; every call throws the exception from ExceptionUtil.
	 */
	@Override
	public void updateAsOf(final Date date) {
		throw ExceptionUtil.throwUnsupported();
	}

	/**
	 * Both branches end in reload(false), and the full flag is not read. A dirty strategy is first
	 * saved through the portfolio data service inside a PageWorker, whose done() then reloads.
	 */
	@Override
	public void updatePage(boolean full) {
		PortfolioPage page = (PortfolioPage) getVodel();
		if (page.strategy.isDirty()) {
			new PageWorker(){

				@Override
				protected void doInBackground() {
					((PortfolioDataService) Env.getDataService()).save();
					
				}
				
				protected void done() {
					PortfolioView.this.reload(false);
				};
				
			};
		} else {
			reload(false);
		}
	}

	/**
	 * Returns null so this view gets no backtest button; the backtest menu item hook below adds
	 * nothing either.
	 */
	@Override
	protected EyeButton createBacktestButton() {
		return null;
	}

	@Override
	protected void createBacktestMenuItem(EqMenuBar bar) {
	}

	@Override
	protected EyeButton createSaveButton() {
		return null;
	}

	/**
	 * Only brokerage accounts connect to the brokerage after rendering.
	 */
	@Override
	protected void doAfterRender() {
		if (EqClientAuthService.get().isBrokerageAccount) {
			BrokerageService.get().ensureConnect();
		}
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// Until data arrives, the overview holds a centered "Calculating..." label with an
		// animated icon, and its frame is shown. The refresh is deferred through LazyAction so it
		// runs after this render step.
		overview.setContentPane(createLoadingPanel());
		overview.removeScroller();
		S.docker.showFrame(overview);
		new LazyAction() {

			@Override
			public void run() {
				S.refresh();
			}
		};
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		createOrders();
		// Showing the Positions frame is delayed by 100 and skipped when the docker has no frame
		// by that name.
		new LazyAction(100) {
			public void run() {
				if (S.docker.mgr.getFrame("Positions") != null) {
					S.docker.showFrame("Positions");
				}
			}
		};
	}

	@Override
	protected boolean isLabelNeeded() {
		return false;
	}

	@Override
	protected void waitingFor() {
		super.waitingFor();
		ClientPositionService.get().ready();
	}

	private Container createLoadingPanel() {
		JLabel label;
		label = new JLabel("Calculating...");
		label.setHorizontalTextPosition(JLabel.LEADING);
		label.setIcon(ImageUtil.getIcon("loading.gif"));
		label.setHorizontalAlignment(JLabel.CENTER);
		EyePanel panel = new EyePanel(label);
		return panel;
	}

	private void createOrders() {
		tradeDock = S.docker.north("Trades", "portfolio");
		TableView orders = (TableView) render(vodel.orders);
		// The import button is offered only to non-student users on non-professor pages.
		if (!EqClientAuthService.get().isStudent() && !vodel.professor) {
			importTrades = orders.tableWidget.addButton(new EyeButton(
					"Import Trades") {

				public void actionPerformed(ActionEvent e) {
					// The button reads "Loading..." while the dialog is open; cleanup restores the
					// label only if the button is still showing.
					setText("Loading...");
					new ImportStockDialog() {

						@Override
						protected void cleanup() {
							super.cleanup();
							if (importTrades.isShowing()) {
								importTrades.setText("Import Trades");
							}
						}

						@Override
						protected void doAddOrders() {
							new EyeWorker() {

								@Override
								protected void doInBackground() {
									// Imported orders are added to the simulated brokerage off the
									// event thread, then a new page is requested so the portfolio
									// reflects them.
									SimBrokerageService.get().addOrders(
											orderVodel.orders);
									requestLazyUpdate();
								}

								@Override
								protected void done() {
								}
								
							}.execute();
						
						}
					}.display();
				}
			}, null);
		}
		tradeDock.setContentPane(orders);
		tradeDock.removeScroller();
	}

	/**
	 * Builds a fresh page in the background and then reloads the view's page
	 * from it.
	 */
	private void requestLazyUpdate() {
		new EyeWorker() {

			PortfolioPage newPage;

			@Override
			protected void doInBackground() {
				try {
					ClientPositionService.get().suppressMapUpdate = true;
					// Map updates are suppressed while the new page is built
					newPage = (PortfolioPage) vodel.newInstance();
				} finally {
					// Resetting the flag sits in its own try, so a failure there is logged instead
					// of replacing an exception thrown by newInstance.
					try {
						ClientPositionService.get().suppressMapUpdate = false;
					} catch (Throwable t) {
						Log.severe(t);
					}
				}
			}

			/**
			 * Reloads the view's page from the page built in the background.
			 */
			@Override
			protected void done() {
				// newPage stays null when building it threw, and the current page is then kept.
				if (newPage != null) {
					new LazyAction() {
						@Override
						public void run() {
							vodel.reload(newPage);
						}
					};
				}
			}
		}.execute();
	}

}
