/*
 * Base view for pages that carry account data: it builds the shared toolbar and menu bar and runs
 * the save, load, refresh and delete actions. Server work goes through doWaitingForServer, using
 * ServerWorker or RunningWorker objects that call the current Env data service cast to
 * HasAccountDataService. Rendering has two phases: doRenderBeforeData docks an empty Explorer
 * panel on S.root, and doRenderWithData later fills it with the navigation tree once NavService is
 * ready. isAllDataReady and waitingFor tie page readiness to NavService unless the page failed to
 * load.
 */
package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasAccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.page.stock.PublishMenu;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.RunningWorker;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.strack.EyeToolBar;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Implement this if your page has account numbers etc.
 */
public abstract class HasAccountView<GPage extends HasAccountPage> extends
		PageView<GPage> {

	/**
	 * Logs out first, then hands the LoginPage run to Env.submit instead of running it inline.
	 */
	public static void logout() {
		Env.get().logOut(true);
		Env.submit(new Runnable() {
			@Override
			public void run() {
				new LoginPage().run();
			}
		});
	}

	/** any change in the vodels listed in this will trigger a save */
	public static void saveOnChange(FieldVodel... vodels) {
		// Each handler saves through S.root, so the root view must be a HasAccountView whenever
		// one of these values changes; otherwise the cast throws.
		for (FieldVodel vodel : vodels) {
			vodel.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
				@Override
				public void onVodelChange(ValueChangeEvent event) {
					((HasAccountView<?>) S.root).savePage();
				}
			});

		}

	}

	@Override
	public void addMenuBarItems(EqMenuBar bar) {
		bar.add(new PublishMenu());
	}

	@Override
	public final void addToolBar(EyeToolBar bar) {
		// Button order is the page-specific ones from customizeToolBar, then help and log-out,
		// then the superclass items; the method is final, so subclasses change only
		// customizeToolBar.
		customizeToolBar(bar);
		bar.add(createHelpButton());
		bar.add(createLogOutButton());

		super.addToolBar(bar);
	}

	public EditorPublisher createExporter() {
		return new EditorPublisher();
	}

	/**
	 * XXX this should be automatic for any with accounts
	 */
	public void customizeToolBar(EyeToolBar bar) {
		bar.split();
		bar.add(createRefreshButton());
		bar.add(createSaveButton());

	}

	public final void deletePage() {
		// A page flagged as browsing is refused with a message, and no server call is made.
		if (Env.getPage().browsing) {
			SwingRenderingService.get().report("You cannot delete this page");
			return;
		}
		if (SwingRenderingService.get().confirmDialog("Boo hoo", "Are you sure you want to delete me?")) {
			// Sets the global flag that silences the event-thread warning, because delete runs
			// here directly rather than in a worker.
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
			Env.getDataService().delete();
		}
	}

	public void goForward(final EyeRef ref) {
		NavService.get().goForward(ref);
	}

	@Override
	public void launch(String uniqueId) {
		new AccountLauncher().launch(uniqueId);
	}

	public void loadPage() {
		loadPage(vodel.getRecordType());
	}

	public void loadPage(final EyeType type) {
		new PageLoadDialog(type) {

			@Override
			protected boolean onLoad(final LoadTreeVodel.LoadNode selected) {
				// The chosen node's id is loaded by a background worker; onLoad returns true at
				// once, before that load finishes, and done does nothing.
				doWaitingForServer(new ServerWorker() {

					@Override
					protected void doInBackground() {
						Env.getPage().load(selected.id);
					}

					@Override
					protected void done() {
					}
				});
				return true;
			}

		}.display();
	}

	public void refreshResults() {
		getPageView().updatePage(true);
	}

	public void savePage() {
		// When shouldStart refuses, the save is dropped, not queued; the save call itself runs
		// inside a RunningWorker.
		if (shouldStart(true)) {

			RunningWorker w = new RunningWorker(new Runnable() {
				@Override
				public void run() {
					((HasAccountDataService) Env.getDataService()).save();
				}
			});
			doWaitingForServer(w);
		}
	}

	/**
	 * Performs a fetch of the data to ensure the page is up-to-date.
	 * */
	@Override
	public void updatePage(boolean force) {
		// force goes to shouldStart; the refresh button always passes true.
		if (shouldStart(force)) {
			doWaitingForServer(new ServerWorker() {

				@Override
				protected void doInBackground() {
					HasAccountDataService dataService = (HasAccountDataService) Env
							.getDataService();
					Log.config("Startuping update", "server.update");
					dataService.update(realWorker);
				}
			});
		}
	}

	/** no popup */
	protected EyeButton createLogOutButton() {
		ImageIcon icon = ImageUtil.getScaledIcon("lib/images/Log-Out-icon.png", 20, 20);
		return new EyeButton(icon, "Log Out") {
			@Override
			public void actionPerformed(ActionEvent e) {
				logout();
			}
		};
	}

	/**
	 * The refresh button
	 */
	protected EyeButton createRefreshButton() {
		EyeButton refreshButton = new EyeButton() {
			/** evt ignored */
			@Override
			public void actionPerformed(ActionEvent e) {
				HasAccountView.this.updatePage(true);
			}
		};

		// The refresh icon is 40 by 40, twice the 20 of the other toolbar icons, and it is drawn
		// without a border.
		ImageIcon icon = ImageUtil.getScaledIcon("lib/images/run-icon.png", 40, 40);

		refreshButton.setToolTipText("Refresh results (Ctrl-R)");
		refreshButton.setIcon(icon);
		refreshButton.setBorder(null);

		return refreshButton;

	}

	/**
	 * The save button
	 */
	protected EyeButton createSaveButton() {
		final EyeButton b = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				savePage();
			}
		};
		ImageIcon icon = ImageUtil.getScaledIcon("Save-icon.png", 20, 20);
		b.setToolTipText("Save (Ctrl S)");
		b.setIcon(icon);

		return b;
	}

	@Override
	protected void doRenderBeforeData() {
		// Width comes from Sizes.getFrameWidth with factor .9 and 1000; the panel stays empty
		// until createHome sets its content, and after a load error it stays empty.
		S.root.home = S.docker.west("Explorer", "explorer", null,
				Sizes.getFrameWidth(.9, 1000));
		S.root.home.removeScroller();
	}

	@Override
	protected void doRenderWithData() {
		createHome();

	}

	/**
	 * Also waits until the navigation history is loaded, unless loading failed
	 */
	@Override
	protected boolean isAllDataReady() {

		// Without the errorOnLoad branch, a page that failed to load would still wait for
		// NavService, which waitingFor does not start in that case.
		return super.isAllDataReady()
				&& (vodel.errorOnLoad || NavService.get().isReady());
	}

	@Override
	protected void waitingFor() {
		super.waitingFor();
		if (!vodel.errorOnLoad) {
			NavService.get().ready();
		}
	}

	private EyeButton createHelpButton() {
		final EyeButton helpButton = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new LazyAction() {

					@Override
					public void run() {
						S.docker.showHelp();
					}
				};
			}
		};
		EyePopupMenu pulldown = new EyePopupMenu();
		EyeMenu quickStart = new EyeMenu("Quick Start");
		// Each quickstartLaunch call adds one item to quickStart, so it holds four entries before
		// going into the pulldown.
		quickstartLaunch(quickStart, "Stock Screeners",
				"StockScreenerQuickStartOverview");

		quickstartLaunch(quickStart, "Watchlists",
				"WatchlistQuickStartOverview");
		quickstartLaunch(quickStart, "Trading Models",
				"TradingModelsQuickStartOverview");
		quickstartLaunch(quickStart, "Formulas", "FormulaQuickStartOverview");
		pulldown.add(quickStart);
		pulldown.add(new EyeMenuItem("Videos") {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil
						.launch("https://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST");
			}

		});

		helpButton.setPulldown(pulldown);

		ImageIcon noise = ImageUtil.getScaledIcon("info.png", 20, 20);
		helpButton.setToolTipText("<HTML>Help (F1)<br><i> Hold down for more options");
		helpButton.setIcon(noise);

		return helpButton;
	}

	private void createHome() {
		if (!vodel.errorOnLoad) {
			// There are two levels of deferral: the panel runs this content task later, and
			// NavService runs the inner task from its pending list. The asserts state what the
			// inner task expects: the event thread, a ready NavService and at least one ref.
			S.root.home.setDelayedContent(new Runnable() {
				@Override
				public void run() {
					NavService.get().addPending(new Runnable() {

						@Override
						public void run() {
							assert SwingUtilities.isEventDispatchThread();
							assert NavService.get().isReady();
							assert NavService.get().refs.size() > 0;
							// ensureHome gives the home ref and ensureWidget gives its view, which
							// must be a NavTreeView for the cast and for searchBox below.
							final NavTreeView view = (NavTreeView) ensureWidget(NavService
									.get().ensureHome());
							S.root.home.includedInExport = false;
							S.root.home.setContentPane(view);
							S.root.home.defaultFocus = new Callable<JComponent>() {

								@Override
								public JComponent call() throws Exception {
									return view.searchBox.getTextField();
								}
							};
						}
					});
				}
			});
		}
	}

	private void quickstartLaunch(EyeMenu quickStart, String name,
			final String wiki) {

		// The item attaches itself to quickStart through its constructor, so no reference is kept.
		new EyeMenuItem(name, quickStart) {

			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launchWiki(wiki);
			}
		};
	}

}
