package eye.vodel.page;

import com.jidesoft.utils.Lm;
import com.macrofocus.treemap.TreeMap;

import eye.page.stock.EyeRef;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.swing.menu.EyeWindowMenu;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StopWatch;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.event.DirtyVodelEvent;
import eye.vodel.service.RenderingService;
import eye.vodel.validation.VodelValidator;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

public abstract class PageVodel extends Vodel implements DirtyVodelEvent.HasDirtyVodelHandlers, Runnable {

	public static boolean globalSetupDone;
	public boolean updateOnReload;
	public boolean browsing;
	protected Env env;

	public final BreadCrumbsVodel crumbs = new BreadCrumbsVodel();
	public HeaderVodel header;
	private final List<ButtonVodel> pageButtons = new ArrayList<ButtonVodel>();
	private boolean dirty;
	private boolean outOfDate;
	private final List<VodelValidator> validators = new ArrayList<VodelValidator>();

	public Mode mode;
	private Long recordId;

	public transient EyeRecord recordData;
	public String dataPath;
	private boolean rendered;

	public Runnable customizeServices;

	public Runnable onRender;
	private String initialDocks = "Overview";

	/**
	 * Used if the page is part of the larger global environment.
	 */
	public List<PageVodel> globalVodels;

	public StopWatch pageWatch = new StopWatch("page", false);

	public boolean errorOnLoad;

	public Runnable onCreate;

	private boolean slave;
	public boolean dying;
	public PageVodel() {
		assert !getClass().isAnonymousClass() : "Pages cannot be anoymous because newinstance won't work correctly:"+getClass().getName();
		setLocal(true);
	}

	public HandlerRegistration addDirtyVodelHandler(final DirtyVodelEvent.DirtyVodelHandler handler) {
		return super.addHandler(handler, DirtyVodelEvent.DirtyVodelHandler.class);
	}
	public void addPageButton(final ButtonVodel button) {
		pageButtons.add(button);
	}

	public void addValidator(final VodelValidator validator) {
		validators.add(validator);
	}

	public void canLeavePage(final Runnable runnable) {
		RenderingService.get().canLeavePage(runnable);
	}

	public void clearRecord() {
		setRecordId((Long) null);
	}

	public AbstractApp getApp() {
		return DefaultApp.instance;
	}

	/**
	 * Returns the saved data vodels of the local map.
	 */
	public ArrayList<DataVodel> getData() {
		final ArrayList<DataVodel> list = new ArrayList<DataVodel>();
		// Only saved data vodels from the local map are collected. A global vodel in that map
		// breaks an assertion.
		for (final Vodel v : Env.getMap()) {
			assert !v.isGlobal() : v+" is global but also listed in the local map";
			if ((v instanceof DataVodel)) {
				final DataVodel dVodel = (DataVodel) v;
				if (dVodel.isSaved()) {
					list.add((DataVodel) v);
				}
			}
		}
		return list;
	}

	public String getInitialDocks() {
		return initialDocks;
	}

	public List<ButtonVodel> getPageButtons() {
		return pageButtons;
	}

	public Long getRecordId() {
		return recordId;
	}

	public abstract EyeType getRecordType();

	/**
	 * Returns the label readable simply - the latter part of the label.
	 * 
	 * @return
	 */
	public String getSimpleLabel() {
		final String label = getLabel();
		if (label == null) {
			return getClass().getName() + " instance";
		}
		// Keeps only the text after the last colon, trimmed. For example, "Stock: AAPL" becomes
		// "AAPL".
		if (label.contains(":")) {
			return label.substring(label.lastIndexOf(":") + 1).trim();
		}
		return label;
	}

	/**
	 * returns a description of the record in the page
	 * 
	 * @return
	 */
	public String getTitle() {
		final String typeLabel = getRecordType().label();

		String simpleLabel = getSimpleLabel();
		// The type label is appended only when it is not already the suffix. So a label "Big
		// Portfolio" with type "Portfolio" stays unchanged.
		if (simpleLabel!=null && !simpleLabel.endsWith(typeLabel))
			simpleLabel += " " + typeLabel;
		return simpleLabel;
	}

	/**
	 * One-time setup shared by all pages; runs at most once.
	 */
	public void globalSetup() {
		// This is guarded by a static flag, so only the first page in the JVM does the work. The
		// flag is set only after logging, so an exception from the preferences call lets a later
		// page try again.
		if (globalSetupDone)
			return;
		// silence stderr while the preferences node is touched
		final PrintStream err = System.err;
		try {
			// This stream discards every byte and stands in for stderr only while the preferences
			// node is touched. The finally block restores the original stream even if that call
			// throws.
			final PrintStream myErr = new PrintStream(new OutputStream() {

				@Override
				public void write(final int b) {
					// do nothing
				}
			});
			System.setErr(myErr);
			Preferences.userNodeForPackage(getClass());
			myErr.close();
		} finally {
			System.setErr(err);
		}

		Log.info("Starting EyeClient \n" + EyeWindowMenu.getVersionInfo());

		// this really shouldn't be in the page - in the service probably has to be
		// more sophisticated
		globalSetupDone = true;
		Lm.verifyLicense("LICENSE_COMPANY", "LICENSE_PROJECT","LICENSE_KEY");
		TreeMap.setLicenseKey(
		"Sample Licensee", "TREEMAP_LICENSE_KEY");

	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isNewRecord() {
		// A page counts as new only when it has neither an id nor preloaded record data.
		return getRecordId()==null && recordData==null;
	}

	/**
	 * if true, the window needs to be reloaded. The record was modified
	 * elsewhere!
	 */
	public boolean isOutOfDate() {
		return outOfDate;
	}

	public boolean isRendered() {
		// A page that is no longer live never reports as rendered, even after setRendered(true).
		return isLive() && rendered;
	}
	public boolean isSlave() {
		return slave;
	}
	/**
	 * Creates a new instance of this page for the given record and runs it.
	 * 
	 * @param recordId
	 * @return
	 */
	public final PageVodel load(final Long recordId) {
		final PageVodel newInst = newInstance();
		newInst.setRecordId(recordId);
		reload(newInst);
		return newInst;
	}

	/**
	 * This will create a copy of the PageVodel you are currently using . It is
	 * useful for calling load to change the record you are load.
	 * 
	 * @return
	 */
	public PageVodel newInstance() {
		// This needs a public no-arg constructor, which is why anonymous subclasses are rejected
		// in the constructor. recordData is not carried over, and crumbs are copied only from a
		// page that has not been killed.
		try {
			final PageVodel instance = getClass().newInstance();
			instance.recordData=null;
			if (!killed)
				instance.crumbs.copyFrom(this);

			return instance;
		} catch (final InstantiationException e) {
			throw ExceptionUtil.wrap(e);
		} catch (final IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * This will create a copy of the PageVodel you are currently using . It is
	 * useful for calling load to change the record you are load.
	 * 
	 * @param recordId
	 *          the record ID to re-use
	 * @return
	 */
	public final PageVodel newInstance(final Long recordId) {
		final PageVodel instance = newInstance();
		instance.recordId = recordId;
		return instance;
	}

	public void onLoadRecord() {
		setDirty(false);
		setOutOfDate(false);
		pageWatch.report("Loding done", false);
	}

	/**
	 * Called when the page is done rendering. What more to say
	 */
	public void onRender() {
		assert isRendered();
		pageWatch.report("Rendering done", false);
	}

	/**
	 * reload the current page
	 * 
	 * @see reload(boolean)
	 * @return
	 */
	public final PageVodel reload() {
		return reload(false);
	}

	/**
	 * reload the current page
	 * 
	 * @param clearEnv
	 *          clear the environment before loading again
	 * @return
	 */
	public PageVodel reload(final boolean clearEnv) {
		try {
			slave=false;
		// clearEnv kills the page and wipes Env before loading. Otherwise the new instance is
		// built first, so it can copy the crumbs while this page is still alive, and only then is
		// the old page killed.
		if (clearEnv) {
			Env.get().killPage();
			Env.clear();
			return load(recordId);
		} else {
			final PageVodel newInstance = newInstance();
			newInstance.setRecordId(recordId);
			Env.get().killPage();
			reload(newInstance);
			return (PageVodel) newInstance;
		}
		} catch (Throwable e) {

			// If this fails, we have to clear the environment
			ServiceEnv.report(e);
			try {
				Env.clear();
			} catch (Throwable e1) {
			}
			new Timer().schedule(new TimerTask() {
				
				@Override
				public void run() {
					load(recordId);
				}
			}, 100);
			throw new Interupt(e);
		}

	}

	/**
	 * A failure while killing the old page is only logged, so the new instance still runs.
	 */
	public final void reload(final PageVodel newInstance) {
		try {
			Env.get().killPage();
		} catch (Throwable e) {
			Log.warning(e);
		}
		newInstance.run();

	}

	public void removeValidator(final VodelValidator validator) {
		validators.remove(validator);
	}

	public void report(final Throwable throwable) {
		Env.getRenderingService().report(throwable);
	}

	public void reportMemory() {
		// TODO Create a pie charts, like the one in the task manager for all this
		// stuff.

		final Runtime runtime = Runtime.getRuntime();
		final NumberFormat format = NumberFormat.getInstance();
		final StringBuilder sb = new StringBuilder();
		final long maxMemory = runtime.maxMemory();
		final long allocatedMemory = runtime.totalMemory();
		final long freeMemory = runtime.freeMemory();
		sb.append("free memory: " + format.format(freeMemory / 1024) + "<br/>");
		sb.append("allocated memory: " + format.format(allocatedMemory / 1024)
				+ "<br/>");
		sb.append("max memory: " + format.format(maxMemory / 1024) + "<br/>");
		// Total free memory is the free part of the allocated heap plus the heap not yet
		// allocated. For example, with 100 MB free, 500 MB max and 300 MB allocated, it is 100 +
		// (500 - 300) = 300 MB. Figures are in KB.
		sb.append("total free memory: "
				+ format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024)
				+ "<br/>");
	}

	@Override
	public final void run() {
		globalSetup();//make sure we can run if called from outside
		assert !isRendered();
		if (Env.isEventThread()) {// this way we don't initialize until after the
															// UI thread dies down
			Env.submit(() -> {
				if(isLive()) {
					doRun();
				} else {
					Log.config(PageVodel.this +" is dead, so not running page","control.flow");
				}
			});
		} else {
			doRun();
		}
	}

	// ///////////////////// TESTING ///////////
	/**
	 * Run a mock of the environment. this should be called only from the unit
	 * test
	 */
	public final void runMock() {
		// Turns off async and lazy service init so the page loads synchronously on the calling
		// thread.
		this.mode = Mode.mock;
		EyeService.USE_ASYNC = false;
		EyeService.USE_LAZY_INIT = false;
		run();
	}

	public void setDirty(final boolean dirty) {
		// The event only fires on a real change, so setting the same value twice notifies handlers
		// once.
		if (dirty != this.dirty) {
			Log.config(this + " was set to dirty:" + dirty,"dirty");
			this.dirty = dirty;
			new DirtyVodelEvent().fireOn(this);
		}
	}

	public void setInitialDocks(final String initialDocks) {
		this.initialDocks = initialDocks;
	}

	public void setOutOfDate(final boolean outOfDate) {
		if (this.outOfDate != outOfDate) {
			Log.config("Set out of date:" + outOfDate,"server.update");
			this.outOfDate = outOfDate;
			refresh("out_of_date", outOfDate);
		}
	}

	/**
	 * Set the record using a record.
	 * 
	 * @param vodel
	 */
	public final void setRecord(final EyeRecord vodel) {
		setRecordId(vodel.getId());
		// update the label if the record has one
		if (vodel.getLabel()!=null) {
			setLabel(vodel.getLabel());
		}
	}
	/**
	 * Set the record using a reference.
	 * 
	 * @param ref
	 */
	public final void setRecord(final EyeRef ref) {
		setRecordId(ref.getRecordId());
		setLabel(ref.recordLabel);
	}
	/**
	 * set the record using a pagevodel.
	 * 
	 * @param pageVodel
	 */
	public void setRecord(final PageVodel pageVodel) {
		setRecordId(pageVodel.getRecordId());
		this.recordData = pageVodel.recordData;
	}

	public void setRecordId(final Long recordId) {
		// A null id means a new record. Any non-null id must be positive.
		assert recordId==null || recordId>0 : "Record id is not a legit number";
		this.recordId = recordId;
	}

	/**
	 * onRender() always runs when the page becomes rendered. The onRender callback field runs once
	 * and is then cleared, so later renders do not repeat it.
	 */
	public void setRendered(final boolean rendered) {
		this.rendered = rendered;
		if (this.rendered) {
			onRender();
			if (onRender != null) {
				onRender.run();
				onRender = null;
			}
		}
	}

	public void setSlave(boolean slave) {
		this.slave = slave;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * @return An error string or null if there are no errors.
	 */
	public String validate() {
		return validate(getData());
	}

	/**
	 * 
	 * @return An error string or null if there are no errors.
	 */
	public String validate(final List<DataVodel> data) {
		// Returns the first error in list order. An empty list gives null.
		for (final DataVodel eye : data) {
			final String errorString = eye.validate();
			if (errorString != null)
				return errorString;
		}
		return null;
	}
	protected void checkEventThreadPage() {
		assert ServiceEnv.assertNotUIThread();
	}
	/**
	 * Configures the environment for the given mode.
	 * 
	 * @param env
	 * @param mode
	 */
	protected abstract void conf(final Env env, Mode mode);
	protected HeaderVodel createHeader() {
		return new HeaderVodel();
	}

	/**
	 * Creates the page's vodels; called after the header is created.
	 * 
	 * THIS METHOD IS ABSTRACT!!!!
	 */
	protected abstract void createVodel();

	/**
	 * For testing - called prior to createVodel. Allows settings to be modified
	 * and rendered defaults to not happen.
	 */
	protected void doConfigure() {
	}
	
	protected void doRestore() {
		assert isRendered();
		
	}

	/**
	 * Causes the current page to display. after doRun is called the page will be
	 * displayed to the user.
	 */
	protected void doRun() {
		assert !isRendered();
		
		checkEventThreadPage();
		
		reportMemory();
		
		pageWatch.reset();

		doConfigure();
		
		Log.info("Started " + getName());
		if (mode == null)
			mode = Mode.full;

		pageWatch.report("Configuration done", false);
		// Env.setPage must come before customizeServices and waitForInits, since both act on the
		// environment of the current page; configuring services earlier would target the previous
		// page's Env.
		Env.setPage(this);

		// don't configure anything before env is set!
		if (customizeServices !=null) {
			customizeServices.run();
		}
		pageWatch.report("Services set up", false);

		// block here until all services are done
		Env.get().waitForInits();
		
		pageWatch.report("Services complete", false);

		header=createHeader();
		if (header !=null) {
			add(header);
		}
		createVodel();
		// onCreate is a one-shot hook that runs after createVodel and is cleared, so a rerun of
		// the same instance skips it.
		if (onCreate != null) {
			onCreate.run();
			onCreate = null;
		}
		pageWatch.report("Vodels created", false);
		normalize();
		pageWatch.report("Normilization done", false);

		loadData();
		if (Log.isConfig("vodel")) {
			Log.config("Vodels:\n" + toPrettyString(),"vodel");
		}
		//set rendering early - I think it covers all bases
		if (env.renderingService!=null&&isLive()) {
			pageWatch.report("Rendering began", false);
			//target componens need to be computed so as long as the service is not null, its ok to set this
			env.rendering = true;
			env.renderingService.renderPage();
			pageWatch.report("Init Rendering done", false);
		}

	}

	@Override
	protected String getTypeSuffix() {
		// PageVodel itself gets the suffix "Vodel", and every subclass gets "Page".
		if (getClass() == PageVodel.class) {
			return "Vodel";
		}
		return "Page";
	}

	protected List<VodelValidator> getValidators() {
		return validators;
	}

	/**
	 * Loads the record data, or sets up a new record if there is no record id.
	 */
	protected void loadData() {
		// Preloaded recordData takes precedence over recordId. With neither, the page is treated
		// as a new record and defaults come from onNewRecord.
		if (recordData!=null) {
			Env.getDataService().doLoad(recordData);
		} else {
			if (getRecordId() != null) {
				try {
					Env.getDataService().load(getRecordId());
				} catch (final Exception e) {
					if (getRecordId() == null) {
						Log.severe("While loading a page,  fatal error", e);
					} else {
						Log.severe("While loading " + getRecordId() + " fatal error", e);
					}
					throw ExceptionUtil.wrap(e);
				}
			} else {
				onNewRecord();
			}
		}
	}

	/**
	 * Reports the load error and resets the page to a new record.
	 */
	protected void onLoadError(final Exception e) {
		final String string = "Cannot load the data you requested. This is not your fault and you should e-mail support with the stack trace below to figure out why this horrible thing has happened to you. \n\n In the meantime, we reset your page. So don't save if the old information was important to you\n\n\n\n"
				+ ExceptionUtil.toStringWithStackTrace(e);
		Env.getRenderingService().report(string);
		// A new record already shows defaults. Otherwise a fresh instance is loaded with a null
		// id, which drops the failed record.
		if (isNewRecord()) {
			// nothing to do here. the page is default. We hope.
		} else {

			// load new data. it will be the default
			load(null);
		}
	}

	/**
	 * Set some default values. for a new record
	 */
	protected void onNewRecord() {
	}

	/**
	 * Each mode says whether the page uses the UI and the server. Mock uses neither, and doRun
	 * falls back to full when no mode is set.
	 */
	public enum Mode {
		uiOnly(true, false),
		serverOnly(false, true),
		mock(false, false), full(true, true);
		public final boolean useUi;
		public final boolean useServer;

		private Mode(final boolean ui, final boolean server) {
			this.useServer = server;
			this.useUi = ui;
		}
	}

}
