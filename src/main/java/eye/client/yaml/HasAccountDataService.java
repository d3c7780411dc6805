/*
 * Client-side data service for an account page: it builds an update record from the page's data
 * widgets, sends it to server paths under root, and writes the server reply back into the widgets.
 * Each widget value is converted by a WidgetDatum taken from the datums map, both when building a
 * record (createUpdateRecord) and when loading one (populateBody). Update, backtest and save run
 * as named ServiceTasks; after the server call each checks that it is still current and not
 * cancelled before populateFields hands the reply to the rendering thread. init has to run before
 * other calls, since it fills datums, root and connection. Outgoing YAML is also written to an
 * autosave file while the page is dirty and SAVE_RECORD is set.
 */
package eye.client.yaml;

import eye.EyeConstants;
import eye.page.stock.FormulaPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.SwingRenderingService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.util.UserException;
import eye.util.charactoristic.HasDataSource;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.service.DataService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;

public class HasAccountDataService<P extends HasAccountPage> extends DataService {
	/**
	 * This name contains a slash, so getPath uses it as the full path instead of prefixing root.
	 */
	private static final String TASK_SAVE_NOTE = "PositionControl/saveNote";
	private final static String TASK_UPDATE_RANK = "updateRank";	

	/**
	 * When false, autosave never writes a file; it is static, so it applies to every instance.
	 */
	public static boolean SAVE_RECORD = true;
	
	/**
	 * Casts whatever data service Env currently holds, so the current page's service has to be of
	 * this type or the cast fails.
	 */
	public static HasAccountDataService get() {		
		return (HasAccountDataService) Env.getDataService();
	}
	
	/**
	 * Keeps only the text after the first colon, trimmed, turns each run of non-word characters
	 * into one underscore, and appends a timestamp formatted by fileDateExt. Example: "Model: My
	 * Pick!" becomes "My_Pick_" followed by "-" and the formatted date.
	 */
	public static String toFileName(String date) {
		if (date.contains(":"))
			date = date.substring(date.indexOf(":")+1).trim();

		date = date.replaceAll("\\W+", "_");
				
		return date + "-" + EyeConstants.fileDateExt.format(new Date());
	}
	private static String TASK_BACKTEST = "backtest";
	private static String TASK_DELETE = "delete";
	

	/**
	 * Filled by addDatums during init; createUpdateRecord and populateBody look up each widget's
	 * converter here with require.
	 */
	public TypedMap<WidgetDatum> datums;
	
	/**
	 * Set in init from Env; every server call in this class goes through it.
	 */
	public ConnectionService connection;

	/**
	 * Keys that populateBody skips because they carry request options rather than widget values.
	 */
	public List metaFields = ListUtil.create("updateArgs");

	/**
	 * The page's dataPath followed by "Control/", set in init; action names such as "save",
	 * "update" or "backtest" are appended to it.
	 */
	protected String root;

	/**
	 * Returned by isUpdated; set by doSave and in the finally block of every update task, whether
	 * or not it succeeded.
	 */
	private boolean updatedOnce;
				
	/**
	 * The record is built on the calling thread, so a validation error surfaces immediately as a
	 * UserException before any task is submitted.
	 */
	public final void backtest(Future future) {
		EyeRecord record = createUpdateRecord();
		
		new BacktestTask(this, TASK_BACKTEST, record).submit(future);
	}

	/**
	 * Highest client version already announced to the user; static, so each higher version is
	 * reported once per run.
	 */
	private static double PLAY_VERSION_CHECKED = EyeConstants.VERSION_NUM;
	
	public void cancelBacktest() {
		this.cancel(TASK_BACKTEST);
	}
	
	
	
	/**
	 * Update tasks are always registered under the name "update!", so this cancels whichever
	 * update is running.
	 */
	public void cancelUpdate() {
		this.cancel("update!");
	}
	
	
	/**
	 * Sends the update record, tagged as a backtest, to root + "backtest" and loads the reply into
	 * the widgets.
	 */
	public final class BacktestTask extends ServiceTask {
		private final EyeRecord updateRec;

		public BacktestTask(EyeService service, String taskName, EyeRecord updateRec) {
			super(service, taskName);
			this.updateRec = updateRec;
		}

		@Override
		protected void runTask() {
			assert HasAccountDataService.this.isCurrent();
			
			// Set before serialization so the server receives the backtest flag inside the YAML.
			updateRec.set("updateArgs", "backtest");			
				
			String yaml = updateRec.toYaml();
			autosave(yaml);
			
			Map map = createLocalArgs();
			String path = root;
			path += "backtest";

			EyeRecord update = getUpdateRecord(yaml, map, path);
			// The server call may take long; these checks drop the reply if the task was
			// cancelled, the user moved to another page, or the service was closed meanwhile.
			if (isCancelling()) {
				return;
			}
			if (!HasAccountDataService.this.isCurrent()) {
				return;
			}
			if (HasAccountDataService.this.closed) {
				return;
			}
			assert this == HasAccountDataService.this.getTask(TASK_BACKTEST);
			populateFields(update, this);
			
		}
	}

	/**
	 * Same record that backtest sends, returned without a request, for use with requestBacktest.
	 */
	public EyeRecord createBacktestUpdateRecord() {
		EyeRecord updateRecord = createUpdateRecord();
		assert isCurrent();
		
		updateRecord.set("updateArgs", "backtest");			
		return updateRecord;
	}
	
	/** no effect on UI */
	public Map<String, String> createLocalArgs(Object... localArgs) {
		// Starts from createParams with the page's record id, then reads localArgs as alternating
		// key/value pairs; enums are sent by name, other values by toString. Example: ("dataType",
		// type, "id", 5L) adds dataType=type.name() and id="5", replacing the page's id. Values
		// must be non-null and come in pairs.
		Map params = createParams(getPage().getRecordId());
		
		if (localArgs != null) {
			for (int i = 0; i < localArgs.length; i+=2) {
				String key = (String) localArgs[i];
				Object obj = localArgs[i+1];
			
				String val;
				if (obj instanceof Enum)
					val = ((Enum) obj).name();
				else
					val = obj.toString();
				
				assert val != null : key + " should not have null value";
				params.put(key, val);
			}			
		}
					
		return params;
	}

	/**
	 * A missing id, as for a new record, is simply left out of the parameters.
	 */
	public Map<String, String> createParams(Long id) {
		Map params = createParams();
		if (id != null) {
			params.put("id", id+ "");
		}		
		return params;
	}

	/**
	 * Validation runs first and aborts with the page's message; only widgets marked as saved are
	 * written, each through its own datum.
	 */
	public EyeRecord createUpdateRecord() {
		List<DataVodel> args = getPage().getData();

		String error = getPage().validate(args);
		if (error != null) {
			throw new UserException(error, true);
		}

		EyeRecord updateRecord = new EyeRecord(); 
		updateRecord.setId(getPage().getRecordId());
		
		for (DataVodel vodel : args) {
			if (vodel.isSaved()) {
				WidgetDatum datum = datums.require(vodel);
				datum.save(vodel, updateRecord);
			}
		}

		// Tells the server whether the page's results were already stale when the request was
		// built.
		updateRecord.set("out-of-date", getPage().isOutOfDate());

		return updateRecord;
	}

	/**
	 * An unsaved record (id null or 0) only gets a message; otherwise a GET to root + "delete"
	 * with id and dataType removes it, the crumbs are marked to reload, the navigation is marked
	 * stale and the page goes back one crumb.
	 */
	@Override
	public void delete() {
		Long id = getPage().getRecordId();
		if (id == null || id == 0) {

			Env.getRenderingService().report("Cannot delete a " + getPage().getRecordType().label() + " that has not been saved.");
			return;
		}

		Map param = createParams(id);
		param.put("dataType", getPage().getRecordType().name());
		String path = root + "delete";

		connection.get(path, param);

		getPage().crumbs.updateOnReload();
		NavService.get().needsUpdate = true;							
		getPage().crumbs.goBack();
	
	}

	/**
	 * Asynchronous: submitAction sends a GET to root + "delete", and after runs on the rendering
	 * thread once the server has answered without error.
	 */
	public void deleteItem(EyeType type, Long id, final Runnable after) {
		Map args = this.createLocalArgs("dataType", type, "id", id);

		this.submitAction(TASK_DELETE, null, args, after);
	}
	

	 /**
	  * Widgets are filled through populateFields, which queues their refresh on the rendering
	  * thread, and then the page is told the record has loaded.
	  */
	 @Override
	 public void doLoad(EyeRecord record) {
		 watch.report("start load");
		 populateFields(record);
		 getPage().onLoadRecord();
		 watch.report("finished load");
	 }

	/**
	 * Synchronous GET to PositionControl/getNote, a path outside root; the note is returned as the
	 * reply's description.
	 */
	public final String getNote(String ticker) {
		assert ticker != null;
		
		Map args = createLocalArgs("ticker", ticker);		
		EyeRecord eyeRecord = this.doEagerAction("PositionControl/getNote", null, args);
		
		String note = eyeRecord.getDescription();
		return note;
	}
	


	@Override
	public boolean isUpdated() {
		return this.updatedOnce;
	}
	
	/**
	 * Marks the service ready, then lazily under "init" GETs root + "load" with the record id; the
	 * reply becomes the page's record and fills the widgets.
	 */
	@Override
	public final void load(final Long recordId) {
		this.ready();
		this.runLazy("init", new Runnable(){
			public void run() {
				watch.report("start-load");

				final Map params = createParams(recordId);
				doLoad("load", params);
			}});
	}

	/** load the tear sheet contents from a date */
	public EyeTable loadTearSheet(String ticker, Long tearSheet, Date date) {
		// Synchronous PUT to root + "getTearSheet" of a record with ticker, tear sheet id and
		// optional as-of date; the label has the form tearsheet-ABC-7, and the "tickers" table of
		// the reply is returned.
		Map params = createLocalArgs();
		EyeRecord tearsheet = new EyeRecord();
		tearsheet.set("ticker", ticker);
		tearsheet.set("tearSheet", tearSheet);
		String label = "tearsheet-" + ticker + "-" + tearSheet;
		tearsheet.setLabel(label);
		
		if (date != null) {
			tearsheet.set("as-of-date", date);
		}
		
		EyeRecord result = this.doEagerAction("getTearSheet", tearsheet, params);
		
		EyeTable out = (EyeTable) result.require("tickers");
		return out;
	}
	
	/**
	 * Runs on the rendering thread from populateFields and returns null once the service is no
	 * longer current. Each data entry goes to the datum of the widget registered in Env under the
	 * same key; widgets with a data source are returned so the caller can refresh them.
	 */
	public List<DataVodel> populateBody(final EyeRecord record) {
		if (!isCurrent()) {
			return null;
		}

		watch.report("start populate");
		checkForWarning(record);

		List<DataVodel> showing = new ArrayList();
		// Cleared before the loop and set again on any failure, so the page can tell whether the
		// latest load broke.
		Env.getPage().errorOnLoad = false;
		for (Map.Entry<String, Object> entry : record.getEntries()) {
			Object val = null;
			try {
				String key = entry.getKey();

				if (metaFields.contains(key)) {
					continue;
				}
				
				if (record.isData(key)) {
					DataVodel vodel = (DataVodel) Env.get(key);
					// A key sent by the server with no widget on this page is logged and skipped
					// instead of failing the load.
					if (vodel == null) {
						Log.config(key + " has been given to the UI without a reciever", "data");
						continue;
					}
					
					WidgetDatum datum = datums.require(vodel);
					
					datum.load(vodel, entry.getValue());
					
					if (vodel instanceof HasDataSource)
						showing.add(vodel);

				} else if (record.isRef(key)) {
					// Reference keys are not handled here; this ends the load and is rethrown
					// below as a server error for that key.
					throw new IllegalStateException("Where are we doing this with " + key);
				}

			} catch (Throwable e) {
				// Any failure marks the load as failed; if the user already left the page it
				// becomes an Interupt, otherwise it is rethrown naming the key that broke.
				Env.getPage().errorOnLoad = true;
				if (!isCurrent()) {
					throw new Interupt(e);
				}	else {
					throw new IllegalStateException("server error while loading " + entry.getKey(), e);	
				}
			}
		}
		
		watch.report("end populate");
		
		// A completed populate matches the server state, so the page is no longer out of date.
		Env.getPage().setOutOfDate(false);
		return showing;
	}

	
	/**
	 * Currency is checked against whichever task is registered as "update!".
	 */
	public final void populateFields(EyeRecord record) {
		populateFields(record, getTask("update!"));		
	}
	
	/**
	 * The record is dropped when the task is no longer current or the record is null. Otherwise
	 * the ticker and nav services are readied on the calling thread, and populateBody plus a data
	 * refresh of each live widget and of the page are queued on the rendering thread, which checks
	 * currency again since the task may be cancelled while waiting.
	 */
	public final void populateFields(final EyeRecord record, final ServiceTask task) {
		if (!isCurrent(task)) {
			Log.config("Canceled " + task, "control.flow");
			return;
		}
		
		if (record == null) {
			return;
		}
		if (task != null) {
			assert !task.isCancelling() : task + " should not be canceled";
			assert isCurrent(task) : "Should not be canceled";
		}

		Log.config("Update recieved", "server.update");


		
		// get the dependent services ready before the fields are populated
		TickerService.get().ready();
		NavService.get().ready();
		
		Env.getRenderingService().runOnRenderingThread(new Runnable() {

			@Override
			public void run() {
				// This is called on the rendering thread.
				if (!isCurrent(task)) {
					return;
				}

				List<DataVodel> showing = populateBody(record);
				
				Log.fine("Updating: " + showing, "server.update");
				for (DataVodel vodel : showing) {
					if (vodel.isLive())
						vodel.refresh(VodelRefreshEvent.DATA);
				}
				
				getPage().refresh(VodelRefreshEvent.DATA);
			
			}}, true);
	}

	/**
	 * Synchronous PUT to WatchlistControl/processSignal, a path outside root; the signal is sent
	 * by enum name, and the server's userMessage is returned, which can be null.
	 */
	public String processSignal(Long watchlistId, Signal signal, String ticker, String tickerName, Long pickId) {
		String path = "WatchlistControl/processSignal";
		assert ticker != null: "ticker is null";
		assert watchlistId != null : " watchlist id";
		assert tickerName != null : " label is null";
		assert pickId != null : "pick id is null";
		Map params = createLocalArgs();		
		EyeRecord record = new EyeRecord();
		record.set("ticker", ticker);
		record.set("signal", signal.name());
		record.set("tickerLabel", tickerName);
		record.set("watchlistId", watchlistId);
		record.set("pickId", pickId);
		
		EyeRecord status = connection.put(path, record, params);
		String userMessage = (String) status.get("userMessage");
		return userMessage;
	}
	
	/**
	 * Synchronous counterpart to backtest: the caller supplies the record, for example from
	 * createBacktestUpdateRecord, and receives the reply without it being loaded into the widgets.
	 */
	public final EyeRecord requestBacktest(EyeRecord updateRecord) {
				
		String yaml = updateRecord.toYaml();
		autosave(yaml);
		
		Map args = createLocalArgs();
		String path = root;
		path += "backtest";

		Log.config("backtest request", "server.backtest");
		EyeRecord result = getUpdateRecord(yaml, args, path);
		Log.config("backtest response", "server.backtest");
		
		return result;
	}

	@Override
	public final void save() {
		try {
			HasAccountPage page = (HasAccountPage) Env.getPage();
			// Read before saving, because a new record or an edited label changes what the
			// navigation shows; after the save it decides whether the nav is marked stale.
			boolean navChanging = page.isNewRecord() || page.summary.labelBox.isDirty();
			
			this.ready();
			if (!isCurrent()) {
				// Like every failure in this method, this Interupt is reported by the rendering
				// service and then rethrown wrapped.
				throw new Interupt();
			}

			if (!page.shouldSave()) {
				throw new Interupt();
			}

			final EyeRecord updateRec = createUpdateRecord();
			
			// Homework filter pages are never sent as out of date, and fake or browsing students
			// get a message instead of a save.
			if (Env.getPage() instanceof HomeworkFilterPage) {
				updateRec.set("out-of-date", false);
				HomeworkFilterPage page1 = (HomeworkFilterPage) Env.getPage();
				if (page1.fakeStudent || page1.browsing) {
					ServiceEnv.report("If you were really a student, your work would be saved");
					return;
				}
			}
			
			doSave(updateRec);
			getPage().crumbs.updateOnReload();
			
			if (navChanging) {
				Log.config("Changed nav", "nav");
				NavService.get().needsUpdate = true;	
				if (Env.getPage() instanceof FormulaPage) {
					NavService.get().toolsNeedsUpdate = true;
				}
			}
						
		} catch (Throwable e) {
			
			Env.getRenderingService().report(e);
			
			throw ExceptionUtil.wrap(e);
		}
	}
	/**
	 * Asynchronous save under task "save": the record is built on the calling thread so validation
	 * fails at once, then doSave and a navigation update run inside the task. An Interupt is
	 * rethrown wrapped; other failures become an Interupt, after logging, once the service is no
	 * longer current.
	 */
	public final void save(Future future) {
		final EyeRecord updateRec = createUpdateRecord();
		
		new ServiceTask(this, "save") {
			@Override
			protected void runTask() {
				
				try {
					assert HasAccountDataService.this.isCurrent();
					doSave(updateRec);
					// navigation is read again once the record is stored
					NavService.get().update();
					assert this == HasAccountDataService.this.getTask("save");
					
				} catch (Throwable e) {
					if (e instanceof Interupt) {
						throw ExceptionUtil.wrap(e);
					} else {
						if (!HasAccountDataService.this.isCurrent()) {
							Log.warning(e);
							throw new Interupt(e);
						}
						throw ExceptionUtil.wrap(e);
					}
				}					

			}
		}.submit(future);
	}
	
	/**
	 * PUTs the YAML to root + "save", loads the reply into the widgets under the "save" task,
	 * clears the page's dirty and out-of-date flags and each widget's dirty flag, and makes the
	 * reply the page's record.
	 */
	protected EyeRecord doSave(EyeRecord updateRecord) {
		Map args = createLocalArgs();

		String yaml = updateRecord.toYaml();
		// Has to run before setDirty(false) below, because autosave writes only while the page is
		// dirty.
		autosave(yaml);
		
		String path = root + "save";

		assert isCurrent();

		EyeRecord reply = connection.put(path, yaml, args);
		
		populateFields(reply, getTask("save"));
		getPage().setDirty(false);
		Env.getPage().setOutOfDate(false);
		
		markFieldAsClean();

		getPage().setRecord(reply);
		this.updatedOnce = true;
		
		return reply;
	}

	/**
	 * The note is sent asynchronously, while the cached ticker note changes at once without
	 * waiting for the server.
	 */
	public final void saveNote(TickerService.Ticker ticker, String notes) {
		this.setNote(ticker.getId(), notes);
		ticker.notes = notes;
		Log.config("Saving notes for " + ticker + StringUtil.cutOff(notes, 10), "note");
	}
	
	@Override
	public final void update() {
		update(null, null, "update!", null);
	}
	
	public final void update(Future future) {
		update(future, null, "update!", null);
	}
	
	public final void update(Future future, String updateArgs, final Runnable after) {
		update(future, updateArgs, "update!", after);
	}
	
	/**
	 * Builds the record on the calling thread, then in a task always named "update!" PUTs the YAML
	 * to root + "update", tagged with updateArgs when given, and loads the reply unless it was
	 * cancelled or superseded; after runs within the task once the refresh is queued.
	 */
	public void update(Future future, final String updateArgs, final String taskName, final Runnable after) {
		this.ready();
		setLogLevel(Level.FINE);

		final EyeRecord updateRec = createUpdateRecord();
		new ServiceTask(this, "update!") {
		// Creation time, shown by toString to tell update tasks apart in logs.
		Date started = new Date();
			@Override
			public String toString() {
				return "update-" + DateUtil.taskFormat.format(started);
			}
			@Override
			protected void runTask() {
				try {
					if (updateArgs != null) {
						updateRec.set("updateArgs", updateArgs);
					}					
						
					String yaml = updateRec.toYaml();
					autosave(yaml);
					
					Map args = createLocalArgs();
					String path = root;
					path += "update";

					EyeRecord update = getUpdateRecord(yaml, args, path);
					
					if (isCancelling()) {
						return;
					}
					ServiceTask currentTask = HasAccountDataService.this.getTask("update!");
					assert currentTask != null;
					assert currentTask == this;

					if (!HasAccountDataService.this.isCurrent(currentTask)) {
						return;
					}
					
					populateFields(update, this);
					if (after != null) {
						after.run();
					}
				} catch (Throwable e) {
					
					// Interupt passes through unchanged; other failures are logged if the user has
					// moved on, reported otherwise, and in both cases end the task as an Interupt.
					if (e instanceof Interupt) {
						throw e;
					}
					
					if (!HasAccountDataService.this.isCurrent()) {
						Log.config(e, "control.flow");
						throw new Interupt(e);
					} else {
						ServiceEnv.report(e);
						throw new Interupt(e);
					}

				} finally {
					// Runs even on failure or cancellation, so isUpdated becomes true after the
					// first update attempt.
					HasAccountDataService.this.updatedOnce = true;
				}
			}
		}.submit(future);
	}

	/**
	 * Asynchronously sends the new rank to root + "updateRank", then updates the navigation on the
	 * rendering thread.
	 */
	public void updateRank(EyeType type, Long id, int rank) {
		Map args = this.createLocalArgs("dataType", type, "id", id, "rank", rank);

		this.submitAction(TASK_UPDATE_RANK, null, args, new Runnable() {
			
			@Override
			public void run() {
				NavService.get().update();							
			}
		});
	}
	
	/**
	 * Registers the converters that createUpdateRecord and populateBody look up per widget.
	 */
	protected void addDatums() {
		datums = new TypedMap();

		datums.put(new TimeChartDatum());
		datums.put(new StrategyDatum());
		datums.put(new StringDatum());
		datums.put(new FieldDatum());
		datums.put(new EyeTableDatum());
		datums.put(new ChoiceSummaryDatum());
		datums.put(new DoubleDatum());
		datums.put(new HasListDatum());

		datums.put(new RefDatum());
		datums.put(new RefListDatum());
		datums.put(new IntDatum());
		datums.put(new ComboBoxDatum());
	}

	/**
	 * Adds locks named after this class's own asynchronous task names, alongside those of the
	 * superclass.
	 */
	@Override
	protected void addLocks() {
		super.addLocks();
		new MyLock(TASK_BACKTEST);
		new MyLock(TASK_DELETE);
		new MyLock(TASK_UPDATE_RANK);
		new MyLock(TASK_SAVE_NOTE);
	}

	protected void autosave(String string) {
		autosave(string, this.getPage().dataPath);
	}
	
	/**
	 * Writes under the eq directory as autosave/<path>/<label>.yyml.txt; a write failure goes to
	 * ExceptionUtil.throwWhenAssert rather than being thrown directly.
	 */
	protected void autosave(String contents, String path) {
		if (SAVE_RECORD && Env.getPage().isDirty()) {
			String label = toFileName(getPage().getLabel());
			String fullPath = EyeConstants.getEqDir() + "/autosave/" + path + "/" + label + ".yyml.txt";
			try {
				FileUtil.saveFile(fullPath, contents);
			} catch (Exception e) {
				ExceptionUtil.throwWhenAssert(e);
			}
		}
	}

	protected Map<String, String> createParams() {
		return new HashMap<>();
	}


	/**
	 * Synchronous call: a GET when no data record is given, otherwise a PUT of the record; the
	 * path comes from getPath.
	 */
	protected EyeRecord doEagerAction(String name, EyeRecord data, Map<String, String> args) {
		String path = getPath(name);

		EyeRecord record;
		if (data == null) {
			record = connection.get(path, args);
		} else {
			record = connection.put(path, data, args);
		}
		
		return record;
	}
	
	/**
	 * The body becomes the page's record before the widgets are filled from it. RuntimeExceptions
	 * are rethrown unchanged; other throwables go through the rendering service's report, whose
	 * result is thrown.
	 */
	protected void doLoad(String path, Map<String, String> params) {
		try {
			path = root + path;
			
			watch.mark();
			EyeRecord body = connection.get(path, params);
			watch.report("got data");
			assert body != null : params + " should have returned results";

			P page = getPage();
			page.setRecord(body);
			doLoad(body);
			watch.report("end-load");

			assert !getPage().isNewRecord();

		} catch (Throwable e) {
			Env.getPage().errorOnLoad = true;
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}

			throw Env.getRenderingService().report(e);
		}
	}	
	

	protected P getPage() {
		return (P) Env.getPage();
	}

	/**
	 * PUTs the YAML body when one is given, otherwise sends a GET with only the args.
	 */
	protected EyeRecord getUpdateRecord(String yaml, Map<String, String> args, String path) {
		
		EyeRecord update;
		if (yaml != null) {
			update = connection.put(path, yaml, args);
		} else {
			update = connection.get(path, args);
		}
		return update;
	}
	
	/**
	 * Fails for a page without a type, and derives root from the page's dataPath: dataPath "Stock"
	 * gives "StockControl/".
	 */
	@Override
	protected void init() {
		addDatums();
		if (getPage().getType() == null) {
			throw new IllegalStateException(getPage() + " must have a name");
		}

		root = getPage().dataPath + "Control/";
		connection = Env.getConnectionService();
		checkIfUIThread();
	}

	protected void submitAction(String action, EyeRecord r, Map<String, String> args) {
		submitAction(action, r, args, null);
	}

	
	/**
	 * Runs lazily under the action's name: a GET without a record, a PUT with one. A userMessage
	 * in the reply is shown, and after is queued on the rendering thread; failures are reported
	 * rather than thrown, and after is then skipped.
	 */
	protected void submitAction(final String action, final EyeRecord r, final Map<String, String> args, final Runnable after) {

		this.get().runLazy(action, new Runnable() {

			@Override
			public void run() {
				try {
					String path = getPath(action);

					EyeRecord eyeRec;
					if (r == null) {
						eyeRec = connection.get(path, args);
					} else {
						eyeRec = connection.put(path, r, args);
					}
										
					String userMessage = (String) eyeRec.get("userMessage");
					if (userMessage != null) {
						Env.getRenderingService().report(userMessage);
					}

					if (after != null) {
						Env.getRenderingService().runOnRenderingThread(after, false);
					}
				} catch (Throwable e) {
					Env.getRenderingService().report(e);
				}
			}});
	}

	/**
	 * A LazyAction is created for a server-sent user warning, and the announced client version is
	 * checked on every populate.
	 */
	private void checkForWarning(final EyeRecord record) {
		final String message = (String) record.get("user-warning-message");

		if (message != null) {
			new LazyAction() {
				@Override
				public void run() {
					SwingRenderingService.get();
					SwingRenderingService.userWarning(message);
				}				
			};
		}
		
		checkPlayVersion(record);
	}

	/**
	 * Warns only when the record's play-version, defaulting to -1 when absent, exceeds the highest
	 * already reported. Example: with 2.0 recorded, 2.1 warns and raises the mark to 2.1, and a
	 * later 2.1 stays silent.
	 */
	private void checkPlayVersion(EyeRecord record) {
		final double newPlayVersion = record.getDouble("play-version", -1);		
		
		if (newPlayVersion > PLAY_VERSION_CHECKED) {
			final String message = "<HTML> Uh oh, your Market Bench client is out of date.  We <b>HIGHLY</b> recommend you update your client. If you don't, Market Bench may crash, be missing functionality or even force your computer to do the chicken dance. ";
			String tail;
			// Mac users get different update instructions from other systems.
			if (FileUtil.isMac()) {
				tail = "<br><br> Go to <a href='https://www.marketbench.example/myaccount/'>My Account</a> to download a new version of Market Bench";
			} else {
				tail = "<br><br> Normally, simply closing and re-running Market Bench will trigger an update. If it doesn't, please download the new version at <a href='https://www.marketbench.example/myaccount/'>My Account</a>";
			}
			final String message2 = message + tail;
			ServiceEnv.report(message2);
			PLAY_VERSION_CHECKED = newPlayVersion;
		}
	}

	/**
	 * Names containing a slash are full paths; others go under root. Example: "delete" becomes
	 * root + "delete", while "PositionControl/saveNote" is used as is.
	 */
	private String getPath(String action) {
		String path;
		if (action.contains("/")) {
			path = action;
		} else {
			path = root + action;
		}
		return path;
	}

	/**
	 * Clears the dirty flag of every data widget in Env's map, including ones not marked as saved.
	 */
	private void markFieldAsClean() {
		for (Vodel vodel : Env.getMap()) {
			if (vodel instanceof DataVodel) {
				DataVodel datum = (DataVodel) vodel;
				datum.setDirty(false);
			}
		}
	}
	
	/**
	 * The ticker id is sent as the record's name and the note as its description.
	 */
	private void setNote(String ticker, String notes) {
		
		Map args = createLocalArgs();
		EyeRecord notesRecord = new EyeRecord();
		notesRecord.set("name", ticker);
		notesRecord.set("description", notes);
		
		this.submitAction(TASK_SAVE_NOTE, notesRecord, args);
		// no listener
	}

	
}
