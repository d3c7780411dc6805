package eye.client.batch.loadtest;

import eye.client.batch.BatchPickFilterPage;
import eye.client.batch.ClientJob;
import eye.client.batch.Collector;
import eye.client.batch.Extractor;
import eye.client.batch.ScreenerCollector;
import eye.transfer.HttpConnectionService;
import eye.util.logging.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.Option;

/**
 * Batch job that runs the screener collection with a mock UI and load-test
 * extractors on a shared thread pool.
 */
public class LoadTestClientJob extends ClientJob {
	/**
	 * Collection reuses the screener flow; only extraction is swapped for load-test work.
	 */
	@Override
	public Collector createCollector() {
		return new ScreenerCollector();
	}

	@Override
	public Extractor createExtractor() {
		return new LoadTestExtractor();
	}

	@Option(name = "-threads", usage = "how many threads?")
	public int threads = 20;

	/** Options of the collector and the extractor, which parse the same arguments. */
	@Option(name = "-filter", aliases = {"-start"}, hidden = true)
	private void passValue(String value) {
		// used by the collector or the extractor
	}
	/**
	 * Shared static pool; writeSummaryTable shuts it down and waits, so it only exists after setup
	 * has run.
	 */
	public static ExecutorService exec;

	@Override
	public void writeSummaryTable() {
		// not much to do except join the other threads..
		try {
			Log.info("Awaiting Termination");
			exec.shutdown();
			// Waits at most ten hours; on timeout the job still reports and finishes without
			// error.
			exec.awaitTermination(10, TimeUnit.HOURS);
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
			Log.info("Finished:" + HttpConnectionService.get().getHtml("AdminControl/reportGC"));
		} catch (InterruptedException e) {
			Log.severe(e);
		}
	}

	@Override
	protected void collectAndExtract() 
	{
		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
		Log.info("Start Collect:" + HttpConnectionService.get().getHtml("AdminControl/reportGC"));
		super.collectAndExtract();
	}

	@Override
	protected BatchPickFilterPage createPage() {
		BatchPickFilterPage page = super.createPage();
		page.useMockUI = true;
		return page;
	}

	@Override
	protected void doAfterPageLoad() {

		collectAndExtract();
	}

	@Override
	protected void setup() {
		super.setup();
		// The pool size is fixed at 20 and does not read the threads option.
		exec = Executors.newFixedThreadPool(20);
	}
}
