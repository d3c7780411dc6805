/*
 * Drives a backtest from start to display. startBacktest cancels any running request, stamps
 * lastStarted and opens a BacktestDialog, which calls callBacktest; that builds and sends the
 * request on a ServerWorker and, once it returns, populateBacktest shows the chart docks and fills
 * the fields from the response. If the server answers with its background notice, the worker stops
 * with an Interupt and runInBackground asks whether to queue the request under a label with
 * ClientBacktestService or keep waiting. The request, response, worker, dialog and lastStarted
 * fields are shared across these steps, so each new run clears or replaces them.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BackChartView;
import eye.page.stock.BacktestVodel;
import eye.page.stock.FilterPage;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.SwingRenderingService;
import eye.swing.treemap.BackMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BacktestView extends AbstractView<BacktestVodel> {
	public EyeDock chartDock;
	public BackChartView chart;

	private BackMapView map;
	protected EyeButton button;
	BacktestDialog dialog;
	private ServerWorker worker;
	/**
	 * Stamped by startBacktest; the background prompt displays it and stores it on the queued
	 * request as date-started.
	 */
	Date lastStarted;
	EyeDock positionsDock;
	private EyeDialog options;
	/**
	 * Built inside the worker; stays null when the run stops before the record exists, which
	 * runInBackground treats as nothing to queue.
	 */
	EyeRecord backtestRequest;
	EyeRecord backtestResponse;

	/**
	 * Runs startBacktest from a LazyAction's run() rather than inline.
	 */
	public void backtestUpdate() {
		new LazyAction() {
			public void run() {
				startBacktest();
			};
		};
	}
	
	public void callBacktest() {
		if (chart != null) {
			chart.setOutOfDate(true);
		}
		// Reset first so a record from an earlier run can't be queued or displayed by this one.
		backtestRequest = null;
		backtestResponse = null;
		worker = new ServerWorker() {
			@Override
			public void doCleanup() {
				super.doCleanup();
				clearDialog();
			};
			@Override
			protected void doInBackground() {
				try {
					HasAccountDataService das = (HasAccountDataService) Env.getDataService();
					backtestRequest = das.createBacktestUpdateRecord();
					backtestResponse = das.requestBacktest(backtestRequest);
				}
				catch (RuntimeException e) {
					// Walks nested runtime causes to the innermost one, since the server's notice
					// may arrive wrapped: a wrapper whose cause carries the notice yields that
					// cause.
					RuntimeException rte = e;
					while (rte.getCause() instanceof RuntimeException) {
						rte = (RuntimeException) rte.getCause();
					}
					if ("Your query is now being run in the background. Try back in 10 minutes to see if it is finished."
							.equals(rte.getMessage())) {
						// commandeer the read so that we can start the options dialog;
						// do this in the lazy so that the interrupt
						// is applied to the original read
						new LazyAction() {
							public void run() {
								runInBackground("<html>Your backtest is taking a while to run. Would you like to run it in the background?");
							};
						};
						// Interupt ends the worker instead of surfacing an error; the background
						// prompt takes over from here.
						throw new Interupt();
					}
					else {
						throw rte;
					}
				}
			}
			
			@Override
			protected void done() {
				// Runs only once the request has returned: after a failure EyeWorker reports it
				// and skips done().
				populateBacktest(backtestResponse);
			}
		}; 
		S.root.doWaitingForServer(worker);
	}
	
	/**
	 * Stops the server-side backtest through the data service, then the local worker if one
	 * exists; runs before every new start and before the background prompt.
	 */
	public void cancel() {
		((HasAccountDataService) Env.getDataService()).cancelBacktest();
		if (worker != null) {
			worker.cancel();
		}
	}
	
	public EyeButton createBacktestButton() {
		button = new EyeButton() {
			public void actionPerformed(ActionEvent e) {
				startBacktest();
			}
		};
		ImageIcon scaledIcon = ImageUtil.getScaledIcon("backtest.png", 20, 20);
		button.setIcon(scaledIcon);
		button.setToolTipText("Backtest");
		return button;
	}

	public void createBacktestWidgets() {
		FilterPage page = (FilterPage) Env.getPage();
		// can't just set the backtest chart vodel because the chart
		// rendering is cached
		// we need to re-render
		chart = (BackChartView) SwingRenderingService.get().renderVodel(page.backtest.chart);
		chart.backtest = this;

		chartDock = S.docker.south("Backtest", "backtest.png", chart);
		// map will be loaded lazily
		assert chart.getDock() != null;
		// The Positions dock gets a callback that renders the map and installs it as the dock's
		// content, so the map is not rendered until that callback runs.
		new LazyAction() {
			public void run() {
				positionsDock = S.docker.south("Positions",
						"table-heatmap-icon",
						() -> {
								map = (BackMapView) render(vodel.map);
								positionsDock.setContentPane(map);
							});
			};
		};
	}

	@Override
	public void display() {
	}

	/**
	 * Might be called multiple times, need to re-initialize.
	 * Not a renderVodel call.
	 * If no widgets present, create them, otherwise reuse the rendered chart.
	 */
	public void displayBacktest() {
		try {
			clearDialog();
			assert SwingUtilities.isEventDispatchThread();
			if (chart == null) {
				createBacktestWidgets();
			}
			else {
				// Re-fetches the chart widget from the page vodel, rewires it to this view and
				// marks the three docks available again.
				chart = (BackChartView) ((FilterPage)Env.getPage()).backtest.chart.getWidget();
				chart.backtest = this;
				chart.setOutOfDate(true);
				S.docker.mgr.setFrameAvailable("Backtest");
				S.docker.mgr.setFrameAvailable("Backtest Table");
				S.docker.mgr.setFrameAvailable("Positions"); // make visible
			}
			// Clears the out-of-date state on chart and map and restores the default cursor.
			setOutOfDate(false);
			
			new LazyAction() {
				public void run() {
					if (!S.docker.isShowing(EyeDock.Type.Backtest)) {
						S.docker.showFrame("Backtest");
					}
				};
			};

			onBacktaskFinish();
		}
		finally {
			// backtest is in the chart now - it is present
			if (button != null) {
				button.setSelected(false);
			}
		}
	}
	
	public boolean isPresent() {
		return chartDock != null;
	}

	public void populateBacktest(EyeRecord r) {
		assert SwingUtilities.isEventDispatchThread();
		displayBacktest();
		((HasAccountDataService)Env.getDataService()).populateFields(r);
	}
	
	/**
	 * Cancels the current run first; a null request means the worker never built one, so there is
	 * nothing to hand over.
	 */
	public void runInBackground(String msg) {
		cancel();
		if (backtestRequest == null) {
			Log.warning("backtest run in background canceled");
			return;
		}
		options = new EyeDialog() {
			JTextField backtestLabel;
			
			@Override
			protected void addMoreButtons(ButtonPanel buttonPanel) {
				buttonPanel.add(new EyeButton("Keep Waiting") {{ asRaised(); }
					@Override
					public void actionPerformed(ActionEvent e) {
						// Closes this prompt and sends a fresh request, since the previous one was
						// cancelled above.
						options.callCancel();
						callBacktest();
					}
				});
			}
			
			@Override
			protected JComponent createContent() {
				setTitle("Background Backtest");

				MigPanel cur = new MigPanel();
				cur.addLine(new JLabel(msg));
				assert lastStarted != null;
				cur.addLine(new JLabel("Started " + DateUtil.taskFormat.format(lastStarted)));
				backtestLabel = cur.addTextField("Backtest label", 
						FileUtil.sanitizeFilename(Env.getPage().getSimpleLabel()),
						"You may only have one running backtest for each label. Change " +
						"the label if you don't want to replace a previous backtest.");
				backtestLabel.selectAll();
				return cur;
			}

			@Override 
			protected boolean run() {
				// Queues the request under the label typed by the user, with the original start
				// time.
				backtestRequest.setLabel(backtestLabel.getText());
				backtestRequest.set("date-started", lastStarted);
				ClientBacktestService.get().addTask(backtestRequest);
				return true;
			}
		};
		options.display();
	}



	// it would be cleaner if each one had an event registered
	public void setOutOfDate(boolean outOfDate) {
		// Chart and map are touched only once the docks exist; the cursor reset happens
		// regardless.
		if (isPresent()) {
			chart.setOutOfDate(outOfDate);
			if (map != null) {
				map.setOutOfDate(outOfDate);
			}
		}
		if (!outOfDate) {
			S.root.setCursor(Cursor.getDefaultCursor());
		}
	}
	
	protected void clearDialog() {
		assert SwingUtilities.isEventDispatchThread();
		if (dialog != null) {
			new LazyAction() {
				@Override
				public void run() {
					// Checked again inside the deferred action because another clearDialog may
					// already have cleaned the dialog up.
					if (dialog != null) {
						dialog.cleanup();
						dialog = null;
					}
				};
			}; 
		}
	}

	protected void onBacktaskFinish() {
		report("Backtest finished");
	}

	/**
	 * Shared entry point for the button and updates: cancel any run, stamp the start time, then
	 * open a new dialog, which starts the request itself.
	 */
	protected final void startBacktest() {
		cancel();
		lastStarted = new Date();
		dialog = new BacktestDialog(this);
		dialog.display();
	}
}
