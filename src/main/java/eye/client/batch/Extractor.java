package eye.client.batch;

import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.swing.LazyAction;
import eye.swing.stock.BacktestView;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.kohsuke.args4j.Option;

/**
 * Extracts the results for one ref of a batch job: backtests it on the current page, then lets the
 * subclass save what it wants under path and hands back to the job with finishExtract. A fresh
 * extractor is made for every ref and the job's arguments are parsed into it.
 */
public abstract class Extractor {

	/** Backtests start here; the default covers the longest capture window, five years. */
	@Option(name="-start", usage="date the backtests start from, e.g. 01/01/2004")
	public Date start = DateUtil.addYears(DateUtil.getPureDate(), -5);

	/** Backtests run up to today. */
	public Date end = DateUtil.getPureDate();

	public EyeRef ref;
	public ClientJob job;
	public FilterPage<?> page;
	public BacktestView backtestView;
	/** The ref's output directory, ending with "/" */
	public String path;
	/** One row of the job's summary table, saved as summary.yyml */
	public EyeRecord summary;
	public final MutableBoolean hadError = new MutableBoolean();

	/**
	 * Saves what this extractor is for, once the ref's backtest is shown, and ends with
	 * finishExtract.
	 */
	public abstract void doExtract();

	/**
	 * Made on first use, so extract and doExtract may both call it in any order.
	 */
	public EyeRecord ensureSummary() {
		if (summary==null)
			createSummary();
		return summary;
	}

	/**
	 * Backtests the ref on the current page, saving it as backtest.yyml, then calls doExtract.
	 * Failures go to the job, which moves on to the next ref.
	 */
	public void extract(EyeRef ref, ClientJob job) {
		this.ref = ref;
		this.job = job;
		page = Env.getPage();
		// path ends with "/", so file names are appended to it directly.
		path = job.getPathForExtraction(ref);
		// The callback runs once the backtest is done. It returns true even after a failure, which
		// it hands to the job instead.
		BatchUtil.populateBacktest(this, start, end, job, new File(path + "backtest.yyml"), backtest -> {
			try {
				backtestView = page.backtest.getWidget();
				// The backtest's time goes into the summary before doExtract, which may add to it
				// and write it.
				ensureSummary().set("backtest_millis", backtest.get("backtest_millis"));
				doExtract();
			} catch (Throwable e) {
				// Throwable, so that errors as well as exceptions reach the job, which records
				// them against this extractor.
				job.handleException(this, e);
			}
			return true;
		});
	}

	public void writeSummary() {
		FileUtil.save(new File(path + "summary.yyml"), ensureSummary().toYaml());
	}

	/**
	 * The fields the job's summary table reads, and an empty list of entries for the subclass.
	 */
	protected void createSummary() {
		// Reads ref and page, so it only works after extract has set them.
		summary = new EyeRecord();
		summary.set("label", ref.recordLabel);
		summary.set("account", page.getOwnerAccount());
		summary.set("name", ref.recordName);
		// as_of is when this capture ran; start and end are the backtest window.
		summary.set("as_of", new Date());
		summary.set("start", start);
		summary.set("end", end);
		summary.set("entries", new ArrayList<EyeData>());
	}

	/**
	 * Writes the summary and starts the job's next ref after the current event, so whatever the
	 * caller still saves for this ref is written first.
	 */
	protected void finishExtract() {
		writeSummary();
		Log.info("Extracted " + ref.toHandle() + " to " + path, "capture");
		new LazyAction() {
			@Override
			public void run() {
				job.extractNext();
			}
		};
	}

	/**
	 * The job's argument array is parsed into every extractor, so the options of the job and of
	 * the collector are accepted here and left to them.
	 */
	@Option(name="-clear", aliases={"-onlyList", "-onlySummarize", "-reportMemory", "-logToConsole"}, hidden=true)
	private void passFlag(boolean on) {
		// used by the job
	}

	/**
	 * The same list as Collector's, except that -filter takes the place of -start, which is
	 * declared above.
	 */
	@Option(name="-dir", aliases={"-errorLimit", "-cacheDays", "-cacheFrom", "-account", "-name", "-started", "-type", "-threads", "-filter"}, hidden=true)
	private void passValue(String value) {
		// used by the job or the collector
	}
}
