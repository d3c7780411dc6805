/*
 * Helpers for batch jobs. One copies command-line style arguments onto an object's
 * args4j-annotated fields. The other runs a record's backtest on a worker, fills the backtest view
 * with the result and hands it on. Parse failures surface as UserException, and backtest failures
 * go to the job's handleException.
 */
package eye.client.batch;

import com.google.common.base.Stopwatch;

import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.stock.BacktestView;
import eye.transfer.EyeRecord;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.charactoristic.Lambda;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class BatchUtil {

	public static void addArgs(Object target, String... batchArgs) {
		// Null or empty argument arrays and a null target do nothing, so callers can pass
		// getBatchArgs() unconditionally.
		if (batchArgs==null || batchArgs.length==0)
			return;
		if (target==null)
			return;
		CmdLineParser parser = new CmdLineParser(target);
		try {
			parser.parseArgument(batchArgs);
		} catch (CmdLineException e) {
			// handling of wrong arguments
			throw new UserException("While adding "+ Arrays.toString(batchArgs) + " to " + target.getClass() , e);
		}
	}
	/**
	 * Runs the backtest for the extractor's ref in the background, optionally saves it,
	 * populates the backtest view and then calls after.
	 * @param extractor
	 * @param start can be null
	 * @param end can be null
	 * @param batchJob
	 * @param backtestFile can be null
	 * @param after
	 */

	public static void populateBacktest(Extractor extractor, Date start,
			Date end, ClientJob batchJob,
			File backtestFile, Lambda<EyeRecord> after
			) {
		// The current page must be a FilterPage; the record is set on it before the worker starts.
		FilterPage page = (FilterPage) Env.getPage();
		EyeRef ref = extractor.ref;
		page.setRecord(ref);
		EyeWorker eyeWorker = new EyeWorker() {
			EyeRecord backtestRec;
			
			@Override
			protected void doInBackground() {
				EditorDataService Connection= (EditorDataService) Env.getDataService();
				Stopwatch started_backtest = Stopwatch.createStarted();

				// A missing or non-positive record id throws, which reaches handleThrowable and so
				// the job's error counting.
				if (ref.recordId ==null || ref.recordId<=0)
					throw new IllegalStateException("Cannot currently backtest node without record id");

				// do backtest
				{
					Log.config("Start backtest for "+ref, "capture");
					backtestRec = Connection.getBacktestAsOf(ref.recordId, start);
					Log.config("Finished backtest for "+ref, "capture");
					if (backtestFile!=null)
						FileUtil.save(backtestFile, backtestRec.source);
					// The elapsed time covers the fetch and the optional save, and is stored on
					// the record as backtest_millis.
					long finished_backtest = started_backtest.elapsed(TimeUnit.MILLISECONDS);
					
					Log.info("Retrieved Batch Backtest backtest_millis="+ finished_backtest +" " + ref.toHandle(), "capture");
					backtestRec.set("backtest_millis", finished_backtest);
					page.backtest.validate(backtestRec);
				}
			}
			
			@Override
			protected void done() {
				((BacktestView) page.backtest.getWidget()).populateBacktest(backtestRec);
				LazyAction lazyAction = new LazyAction() {

					@Override
					public void run() {
						after.apply(backtestRec);
					}
					
				};
			}
			
			@Override
			protected void handleThrowable(Throwable e) {
				// The job records the failure, then moves on to the next ref or stops at its error
				// limit.
				batchJob.handleException(extractor, e);
			}
			
		};
		eyeWorker.execute();
	}
}
