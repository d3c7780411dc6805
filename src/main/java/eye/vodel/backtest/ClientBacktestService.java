/*
 * Client-side control of server backtests over the connection service. addTask queues a request,
 * and getTable fetches the server's backtest table. checkForChanges keeps the last fetched table
 * in currentTable as a baseline and compares it with a fresh fetch. Each backtest that has become
 * ready or failed since that fetch produces one prompt or report, and a ready one loads through
 * requestLaunch. A one-minute Swing timer started in init drives these checks, triggerTimer forces
 * one at once, and doClose stops the timer.
 */
package eye.vodel.backtest;

import eye.EyeConstants;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceEnv;
import eye.service.stock.BacktestService;
import eye.swing.EyeWorker;
import eye.swing.PageWorker;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.StopWatch;
import eye.util.collection.MapUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.Timer;

/** 
 * The client side reference when starting backtests.
 *
 */
public class ClientBacktestService extends BacktestService {

	public ClientBacktestService() {
		globalService = true;
	}

	private Timer timer;

	/**
	 * Baseline for checkForChanges, replaced by each fetch; it must be non-null before a check, or
	 * that check only logs and returns.
	 */
	private EyeTable currentTable;

	public static ClientBacktestService get() {
		return ServiceEnv.get().requireService(ClientBacktestService.class);
	}

	public void addTask(final EyeRecord backtestRequest) {
		runLazy("save", new Runnable() {
			public void run() {
				// Fetching the baseline before the task is sent means the new backtest is missing
				// from it, so its later completion counts as a change.
				if (currentTable == null) {
					currentTable = getTable();
				}
				StopWatch watch = new StopWatch("add-task", false);
				watch.report("start");

				assert Env.getConnectionService().isReady();

				watch.report("connection ready");
				Env.getConnectionService().put("BacktestControl/addTask",
						backtestRequest, null);
				
				if (currentTable == null) {
					currentTable = getTable();
				}
				watch.report("finished connection");
			}
		});

	}

	public void checkForChanges() {
		// The old table is captured before the refetch replaces the field, so the comparison is
		// between the previous and the current fetch.
		EyeTable toCheck = currentTable;
		currentTable = getTable();
		checkForChanges(toCheck, currentTable);
	}

	public final EyeTable getTableForBacktestList() {
		currentTable = getTable();
		return currentTable;
	}

	public void removeTask(String task) {
		HashMap map = MapUtil.create("task", task);
		Env.getConnectionService().get("BacktestControl/removeTask", map);
	}

	public void requestLaunch(final String label) {
		new EyeWorker() {
			private EyeRecord response;

			@Override
			protected void doInBackground() {
				HashMap map = MapUtil.create("label", label);
				response = Env.getConnectionService().get("BacktestControl/loadResponse",
						map);

			}

			// This runs after the background fetch. With no record on the current page, the label
			// is set and the app navigates forward. If the page already shows the same record id
			// as the response, that page is reloaded in place once canLeavePage allows it.
			// Otherwise it navigates to the new backtest page.
			protected void done() {
				final BackFilterPage backtestPage = new BackFilterPage();
				backtestPage.recordData = response;
				Long recordId = Env.getPage().getRecordId();
				if (recordId == null) {
					backtestPage.setLabel(label);
					NavService.get().goForward(backtestPage);
				} else if (recordId.equals(response.getId())) {
					final PickFilterPage page = (PickFilterPage) Env.getPage();
					page.canLeavePage(new Runnable() {

						public void run() {
							page.reload(backtestPage);
						}

					});
				} else {
					NavService.get().goForward(backtestPage);
				}

			}
		}.execute();
	}

	private Runnable afterCheckingForBacktest;

	/**
	 * The callback runs once, in the done step of the next check's worker, and is then cleared.
	 * Setting the initial delay to 0 also affects every later restart.
	 */
	public void triggerTimer(Runnable afterCheckingForBacktest) {
		this.afterCheckingForBacktest = afterCheckingForBacktest;
		timer.setInitialDelay(0);
		timer.restart();
	}

	@Override
	protected void doClose() {
		try {
			// The finally block stops the timer even when the parent close throws.
			super.doClose();
		} finally {
			timer.stop();
		}
	}

	@Override
	protected void init() {
		// The timer fires every 60000 ms. If the service is already closed, it stops itself.
		timer = new Timer(60000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Log.info("Checking for backtest results");
				if (closed) {
					Log.warning("Timer should already be off, stpooing it now");
					timer.stop();
				}
				new PageWorker() {
					@Override
					protected void doInBackground() {
						checkForChanges();
					}

					protected void done() {
						if (afterCheckingForBacktest != null) {
							try {
								afterCheckingForBacktest.run();
							} finally {
								afterCheckingForBacktest = null;
							}
						}

					}
				};
			}
		});
		timer.start();
	}

	private void checkForChanges(EyeTable table, EyeTable current) {
		if (table == null) {
			Log.fatalInAssert("In check for changes, previous table should not be null");
			return;
		}
		if (current == null) {
			Log.fatalInAssert("In check for changes, current table should not be null");
			return;
		}

		/**
		 * Map the current backtests by name, dropping each one that was already available in the previous table.
		 */
		HashMap map = current.createRowMap(1);
		for (int i = 0; i < table.size(); i++) {
			String name = (String) table.getValueAt(i, 1);
			Status value = Status.getValue(table, i);
			if (value.isAvailable()) {
				map.remove(name);
			}
		}

		for (Object[] row : (Collection<Object[]>) map.values()) {
			Status status = Status.valueOf((String) row[0]);
			if (status == Status.ready) {
				if (RenderingService.get().ask(
						row[1] + " backtest  is ready. Load it?")) {
					requestLaunch((String) row[1]);
				}
			} else if (status == Status.error) {
				RenderingService.get().report(
						"<HTML>Backtest <b>" + row[1]
								+ " </b> had an error <br>"
								+ getError(currentTable, (String) row[1]));
			}
		}
	}

	/**
	 * The method is synchronized, so a fetch from the timer's worker and one from addTask never
	 * run at the same time. If the record lacks the table, an admin report is sent and an empty
	 * backtest table is returned instead of null.
	 */
	private synchronized EyeTable getTable() {
		Env.getConnectionService().ready();
		Log.config("Begin Fetching table", "server.backtest");
		// go without caching so we can trust the backtest dates
		long timeStamp = System.currentTimeMillis();
		EyeRecord record = Env.getConnectionService().get(
				"BacktestControl/loadBacktestTable",
				HttpConnectionService.createParams("timeStamp", Long.valueOf(timeStamp)));
		EyeTable table = (EyeTable) record.get(EyeConstants.BACKTEST_TABLE_NAME);
		Log.config("Finish Fetching table", "server.backtest");
		if (table == null) {
			ServiceEnv.adminReport("I have no idea how the backtest table has disapeared. \n Record source is "
					+ record.source + " time stamp is " + timeStamp);
			return createBacktestTable();
		}
		return table;

	}

}
