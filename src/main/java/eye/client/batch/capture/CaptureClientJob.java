package eye.client.batch.capture;

import eye.client.batch.ClientJob;
import eye.client.batch.Collector;
import eye.client.batch.Extractor;
import eye.client.batch.ScreenerCollector;

import org.kohsuke.args4j.Option;

/**
 * Captures the backtest charts, reports and summaries of the collected stock screeners, for the
 * explorer's tooltips.
 */
public class CaptureClientJob extends ClientJob {

	@Override
	public Collector createCollector() {
		// The screeners come from the explorer's navigation.
		return new ScreenerCollector();
	}

	@Override
	public Extractor createExtractor() {
		// Asked for once per ref, since each ref gets a fresh extractor.
		return new CaptureExtractor();
	}

	/**
	 * Declared here so that the usage text lists -type for this job.
	 */
	@Option(name="-type", usage="job type, capture here")
	@Override
	public void setType(String type) {
		super.setType(type);
	}

	/** Options of the extractor and the collector, which parse the same arguments. */
	@Option(name="-start", aliases={"-filter"}, hidden=true)
	private void passValue(String value) {
		// used by the extractor or the collector
	}
}
