package eye.client.batch.loadtest;

import com.google.common.base.Stopwatch;

import eye.client.batch.ClientJob;
import eye.client.batch.Extractor;
import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.concurrent.TimeUnit;

/**
 * Loads the server: each ref's backtest is asked for on the job's thread pool, and the job moves
 * on to the next ref at once, without waiting for the answer.
 */
class LoadTestExtractor extends Extractor {

	@Override
	public void extract(EyeRef ref, ClientJob job) {
		this.ref = ref;
		this.job = job;
		// doExtract runs on the pool instead of the inherited backtest path, so no backtest.yyml
		// or summary is written.
		LoadTestClientJob.exec.submit(this::doExtract);
		// Called at once, so the next request is submitted without waiting for this one.
		job.extractNext();
	}

	/**
	 * Runs on the pool. A failure is only logged: the job's error handling would start the next ref
	 * from this thread.
	 */
	@Override
	public void doExtract() {
		try {
			Stopwatch watch = Stopwatch.createStarted();
			((EditorDataService) Env.getDataService()).getBacktestAsOf(ref.recordId, start);
			Log.info("Load test backtest_millis=" + watch.elapsed(TimeUnit.MILLISECONDS) + " " + ref.toHandle(), "capture");
		} catch (Throwable e) {
			Log.warning("Load test failed for " + ref.toHandle(), e);
		}
	}
}
