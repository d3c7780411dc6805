/*
 * Abstract driver for a batch run. Options are parsed from argument strings onto its annotated
 * fields, then setup derives the output directory and the cache cutoff and builds a collector,
 * which gathers refs. Each ref is handed in turn to a fresh extractor. Extraction is chained:
 * extractNext takes one ref, and handleException calls extractNext again after a failure, until
 * the collector is empty. At that point done writes summary.tsv, built from the per-ref
 * summary.yyml files under dir. Each failure is saved as error.txt in the ref's directory and
 * counted against errorLimit, and the static instance holds the most recently constructed job.
 */
package eye.client.batch;

import eye.EyeConstants;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceEnv;
import eye.swing.LazyAction;
import eye.swing.common.graph.EyeChart;
import eye.swing.common.graph.TimeChartView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.MemoryUtil;
import eye.util.ObjectUtil;
import eye.util.TypedObject;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;
import eye.util.logging.ConsoleFormatter;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.vodel.page.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionHandlerRegistry;

public abstract class ClientJob extends TypedObject {

	public static ClientJob instance;// Should get refactored.

	static {
		// Lets args4j parse Date options such as -cacheFrom and -started through
		// DateOptionHandler; the static block registers it before any parser is built for a job.
		OptionHandlerRegistry.getRegistry().registerHandler(Date.class, DateOptionHandler.class);
	}

	/** How many errors until we exit */
	@Option(name="-errorLimit", usage="errors until exit.")
	public int errorLimit=20;

	/** Where to save to */
	@Option(name="-dir", usage="directory to use")
	public String dir;

	@Option(name="-onlyList", usage="use to simply list matching filters")
	public boolean onlyList;

	// Cache options
	/** days to throw out old captures */
	@Option(name="-cacheDays", usage="Regenerate backtests older then this number of days")
	public int cacheDays=-1;

	/**
	 * Discard all files with labels older then this date.
	 */
	@Option(name="-cacheFrom", usage="Regenerate backtests older the given date")
	public Date cacheFrom =DateUtil.addDays(new Date(),-5);

	/** Use this to keep batch captures separate based on where they are from */
	@Option(name="-account", usage="account to target")
	public String account =null;
	
	@Option(name="-onlySummarize", usage="Only construct summary table")
	public boolean onlySummarize;
	
	@Option(name="-clear", usage="Clear all data")
	public boolean clear;

	/** If true, we are calling this job with the UI */
	public static boolean CALLED_FROM_UI;

	/**
	 * When null, setup replaces it with getType(), and it names the default directory
	 * eqDir/batch/<name>/.
	 */
	@Option(name="-name", usage="name used for this job. Defaults to the job name. Also changes root directory")
	protected String name;

	/** There is an option on all batch jobs that allows us to pass in a date when the job started. 
	 * If this option is missing, it is set to the current startup time. */ 
	@Option(name="-started", usage="When this job was started. ")
	protected Date started=new Date();
	
	/**
	 * When set, extractNext logs a memory report before each ref.
	 */
	@Option(name="-reportMemory", usage="Report the memory between each run")
	protected boolean reportMemory;

	/** Adds console output to the log, unless it is printed there already. */
	@Option(name="-logToConsole", usage="print the log on the console too")
	public void logToConsole(boolean on) {
		// The static flag means only one console handler is ever added, however often the option
		// is parsed.
		if (!LogConfig.PRINT_LOG_TO_CONSOLE) {
			LogConfig.PRINT_LOG_TO_CONSOLE = true;
			ConsoleHandler console = new ConsoleHandler();
			console.setFormatter(new ConsoleFormatter());
			LogConfig.addHandler(console);
		}
	}
	
	/**
	 * Incremented once per handled exception and compared with errorLimit to decide whether to
	 * continue.
	 */
	private int errorCount;
	/**
	 * Set by handleException and read in done to choose exit status 1 instead of 0.
	 */
	private boolean hadError;
	/** Extra arguments that get parsed here and also passed through to the Extractor and Collector. */
	private String[] batchArgs;
	protected Collector collector;
	private Extractor extractor;
	
	/**
	 * Each construction overwrites the static instance, so it always refers to the latest job.
	 */
	public ClientJob() {
		instance=this;
	}

	//strategy methods
	public abstract Collector createCollector();
	public abstract Extractor createExtractor();
	
	/**
	 * Runs setup, switches to UI mode and extracts only the ref of the currently loaded page,
	 * passing the chart's low range date as -start.
	 */
	public void debug() {
		setup();
		CALLED_FROM_UI =true;
		EyeChart.lazyThreshold=-1;
		PickFilterPage page = (PickFilterPage) Env.getPage();
		EyeRef ref = new EyeRef(page); // take the loaded page and use it to get a ref
		Date start = page.backtest.chart.range.low.getValue();
		setBatchArgs("-start "+ DateUtil.serverFormat.format(start));
		collector.add(ref);
		extractNext();
	}

	/**
	 * Extracts the next collected ref, or finishes the job when none are left.
	 */
	public final void extractNext() {
	  // An empty collector ends the run through done().
	  if (collector.size() == 0) {
	    done();
			Log.info("Done with batch run", "capture");
			return;
		}
	  // Refs are taken from the front, so processing follows the collector's order.
	  EyeRef ref = collector.remove(0);
		Log.config("Extract  " + ref, "capture");

		if (reportMemory) 
			info("==========Start "+ref.toHandle()+ MemoryUtil.memoryReport("\n"), "capture");
		try {
		  // A new extractor is made for each ref and gets the same passthrough args; it is kept in
		  // the field so the catch below can hand it to handleException.
		  extractor = createExtractor();
		  if (batchArgs!=null) {
		    BatchUtil.addArgs(extractor, getBatchArgs());
			}
		  // In list-only mode nothing is extracted, and the recursion walks the whole collector
		  // with one stack frame per ref.
		  if (onlyList) {
				Log.info("Collected "+ref);
				extractNext();
			} else
				extractor.extract(ref, this);
		} catch (Throwable e) {
			handleException(extractor, e);
		}
	}

  public String[] getBatchArgs() {
		return batchArgs;
	}

	@Override
	public String getDefaultType() {
		return super.getDefaultType().toLowerCase();
	}

	/**
	 * Saves the stack trace to error.txt in the ref's directory and reports to the UI when run
	 * from it. Expected UserExceptions are logged at info level and others as warnings. It also
	 * records the error message in the extractor's summary. Any failure in this bookkeeping is
	 * only reported, so the count and the continuation below still happen.
	 */
	public void handleException(Extractor extractor, Throwable e) {
		hadError=true;
		File file = null;
		EyeRef ref = extractor.ref;
		try {
			String outDir = getPathForExtraction(ref);
			file = new File(outDir+"error.txt");
			FileUtil.save(file, ExceptionUtil.toStringWithStackTrace(e));
			if (CALLED_FROM_UI) {
				if (e instanceof UserException)
					ServiceEnv.report("While processing "+ref+": "+e.getMessage());
				else
					ServiceEnv.report(e); 
			}
			String trace="\n Saved in "+file.getCanonicalPath();
			if (e instanceof UserException && ((UserException)e).expected) 
				Log.info("While processing "+ref+":" + e.getMessage()+ trace);
			else
				Log.warning("Error while processing "+ref+ trace
					,e);


			extractor.hadError.setTrue();
			EyeRecord summary = extractor.ensureSummary();
			summary.set("error", ExceptionUtil.getMessage(e));
			extractor.writeSummary();
		} catch (Throwable e1) {
			try {
				ServiceEnv.report(e1);
			} catch(Throwable e2) {}			
		}
		errorCount++;

		// Below the limit the run moves on to the next ref; at the limit a batch run exits with
		// status 10, while a UI run stops extracting. With the default errorLimit of 20, the 20th
		// error stops the run.
		if (errorCount<errorLimit)
			extractNext();
		else {
			Log.warning("Reached error maximum, aborting", e);
			if (!CALLED_FROM_UI)
				System.exit(10);
		}
	}

	public boolean isHadError() {
		return hadError;
	}

	/**
	 * Clearing and summary-only mode both depend on setup having resolved dir first.
	 */
	public void run() {
		setup();
		if (clear) {
			FileUtil.ensureEmptyDir(dir);
			Log.info("Cleared all data from " + dir);
		}
		String passthroughOptions = getBatchArgs() == null ? "none" : ArrayUtil.toString(batchArgs, " ");
		assert passthroughOptions!=null;

		if (onlySummarize) {
					writeSummaryTable();
		} else {
			BatchPickFilterPage page = createPage();
			page.run();
			// When the page uses a mock UI, doAfterPageLoad is called here to start the first
			// backtest and the collection.
			if (page.useMockUI)
				doAfterPageLoad();
		}
	}

	/**
	 * Allows setting Batch args from text. Double quoted values may contain spaces.
	 */
	public final void setBatchArgs(String batchArgs) {
		// Example: -dir "a b" -clear yields -dir, a b and -clear. A token starting with a quote
		// runs to the next quote, and all quotes are stripped.
		String input = batchArgs.trim(); //"-clear  -meta some values with spaces -bang"
		ArrayList<String> output=new ArrayList();
		Matcher m=Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(input);
		while(m.find())
			output.add(m.group(1).replace("\"",""));
		setBatchArgs(output.toArray(new String[0]));
	}
	
	/**
	 * Stores the array for passthrough to the collector and each extractor, and also parses it
	 * onto this job's own options.
	 */
	public void setBatchArgs(String[] batchArgs) {
		this.batchArgs = batchArgs;
		BatchUtil.addArgs(this,batchArgs);
	}

	/**
	 * Rebuilds summary.tsv from scratch: the old file is deleted, then one row is added for each
	 * subdirectory of dir that holds a summary.yyml.
	 */
	public void writeSummaryTable() {


		FileUtil.delete(dir + "summary.tsv", true);
		EyeTable summaryTable = createSummaryTable();

		// carry over summary from other files
		for (File dir1 : FileUtil.getDirs(dir)) {
			File file = new File(dir1.getAbsolutePath() + "/summary.yyml");
			if (file.exists()) {
				EyeRecord record = EyeRecord.load(file);
				ArrayList row = emitSummaryRow(record);
				summaryTable.addRow(row);
			}
		}
		File summary = new File(dir + "summary.tsv");
		FileUtil.save(summary, summaryTable.ensureRawData());
		Log.info("Wrote Summary to " +FileUtil.toString(summary));
	}
	
	protected void collectAndExtract() {
	  
	  /** Get the list of candidates to process. */
	  NavService.get().ready();
	  Log.info("Ready to start capturing");
	  
	  collector.gatherCandidates(this);
	  
	  Log.info("Processing size:" + collector.size() + "\n----------\n" + collector + "\n----------\n");
	  
	  extractNext();
	}

	protected void config(Object... messages) {
		if (Log.isConfig("capture"))
			Log.config(ObjectUtil.format(messages), "capture");
	}

	protected BatchPickFilterPage createPage() {
		return new BatchPickFilterPage(account);
	}

	protected EyeTable createSummaryTable() {
		EyeTable summaryTable = new EyeTable();
		// The column order must match the values that emitSummaryRow adds.
		summaryTable.addColumns("label:String, account:String, name:String, millis:Float,as_of:Date, start:Date, end:Date, error:String");
		return summaryTable;
	}

	protected void doAfterPageLoad() {
		// Backtests the Large Cap pick filter from one month ago; collection and extraction begin
		// only when the callback runs after that backtest.
		EyeRef ref = NavService.get().getLoadNode("Large Cap",EyeType.pickFilter).createRef();
		Extractor extractor = createExtractor();
		extractor.ref=ref;
		BatchUtil.populateBacktest(extractor,  DateUtil.addMonths(-1), null, this, null, backtest -> {
			collectAndExtract();
			return true;
		});
	}

	/**
	 * In batch mode this ends the JVM with status 1 if any error was handled, else 0; under the UI
	 * it instead creates a LazyAction that resets TimeChartView.CONFIGURE_FOR_CAPTURE.
	 */
	protected void done() {
		Log.info("Finished extracting data, writing summary now");
		writeSummaryTable();	
		Log.warning("Finished");
		if (!CALLED_FROM_UI) {
			if (isHadError())
				System.exit(1);
			else 
				System.exit(0);
		} else
			new LazyAction(30) {

			@Override
			public void run() {
				TimeChartView.CONFIGURE_FOR_CAPTURE=false;
			}
		};
	}

	/**
	 * Label and account are required. Error text is cut at its first tab or newline and ends with
	 * "..." so it stays in one TSV cell, so "Timeout\nat x" becomes "Timeout...". A missing error
	 * becomes an empty string.
	 */
	protected ArrayList emitSummaryRow(EyeRecord summary) {
		ArrayList row = new ArrayList();
		row.add(summary.require("label"));
		row.add(summary.require("account"));
		row.add(summary.get("name"));
		row.add(summary.get("backtest_millis")); 
		row.add( summary.get("as_of")); 
		row.add( summary.get("start"));
		row.add( summary.get("end"));
		String error = (String) summary.get("error");
		if (error!=null) {
			int i = StringUtils.indexOfAny(error, '\t', '\n');
			if (i!=-1)
				error=error.substring(0,i)+"...";
		} else
			error="";
		row.add(error);
		
		return row;
	}

	/**
	 * A positive record id takes priority over the name; id 42 with dir /x/ gives /x/42/. With
	 * neither, this throws.
	 */
	protected String getPathForExtraction(EyeRef ref) {
		long id = ref.getRecordId();
		String fileNamePrefix;
		if (id>0)
			fileNamePrefix = (dir + id + "/");
		else if (ref.recordName!=null)
			fileNamePrefix = (dir + ref.recordName + "/");
		else
			throw new IllegalStateException("We do not know what file prefix to use with "+ref); 
		return fileNamePrefix;
	}

	@Override
	protected String getTypeSuffix() {
		return "ClientJob";
	}

	protected void info(Object... messages) {
		if (Log.isInfo("capture"))
			Log.info(ObjectUtil.format(messages), "capture");
	}

	/**
	 * A ref counts as cached only if backtest.yyml was modified after cacheFrom and no error.txt
	 * exists. A missing backtest file reports lastModified 0, so it is not cached unless cacheFrom
	 * is earlier than the epoch.
	 */
	protected boolean isCached(EyeRef ref) {
		File backtest = new File(getPathForExtraction(ref)+"backtest.yyml");
		File errorFile = new File(getPathForExtraction(ref)+"error.txt");
		boolean isCached = false;
		Date lastModified = new Date(backtest.lastModified());
		
		if (lastModified.after(cacheFrom) && !errorFile.exists()) {
			Log.config("Skipping " + ref.toHandle() + " because it was generated after " + DateUtil.format(cacheFrom), "capture");
			isCached=true;
		}
		return isCached;
	}

	/**
	 * Afterwards dir always ends with "/", since paths are built by concatenation. A cacheDays of
	 * zero or more overrides cacheFrom, so -cacheDays 3 regenerates backtests older than three
	 * days.
	 */
	protected void setup() {
		if (name==null)
			name=getType();
		if (dir==null)
			dir=EyeConstants.getEqDir()+"/batch/"+name+"/";
		else if (!dir.endsWith("/"))
			dir+="/";
		if (cacheDays>=0)
			cacheFrom = DateUtil.addDays(-1*cacheDays);//set "cacheFrom" date BASED ON the number of days
		collector = createCollector();
		BatchUtil.addArgs(collector, getBatchArgs());
		Log.info("Starting " + getType() + " clear:" +clear +" cache from:" +ObjectUtil.format(cacheFrom));
	}
}
