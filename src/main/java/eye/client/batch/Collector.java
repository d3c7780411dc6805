package eye.client.batch;

import eye.page.stock.EyeRef;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Option;

/**
 * The refs a batch job still has to extract, in order. The job's arguments are parsed into it
 * before it gathers them.
 */
public abstract class Collector {

	/**
	 * Kept in insertion order; the job takes them out by index.
	 */
	protected final List<EyeRef> refs = new ArrayList<EyeRef>();

	/** Adds the refs this job should extract. */
	public abstract void gatherCandidates(ClientJob job);

	public void add(EyeRef ref) {
		refs.add(ref);
	}

	public EyeRef remove(int index) {
		return refs.remove(index);
	}

	public int size() {
		return refs.size();
	}

	/** One ref a line */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (EyeRef ref : refs)
			sb.append(ref.toHandle()).append("\n");
		return sb.toString();
	}

	/**
	 * The job's argument array is parsed into the collector too, so the options of the job and of
	 * the extractor are accepted here and left to them.
	 */
	@Option(name="-clear", aliases={"-onlyList", "-onlySummarize", "-reportMemory", "-logToConsole"}, hidden=true)
	private void passFlag(boolean on) {
		// used by the job
	}

	/**
	 * args4j rejects any option that nothing declares, so every option the job or the extractor
	 * reads is declared here as well.
	 */
	@Option(name="-dir", aliases={"-errorLimit", "-cacheDays", "-cacheFrom", "-account", "-name", "-started", "-type", "-threads", "-start"}, hidden=true)
	private void passValue(String value) {
		// used by the job or the extractor
	}
}
