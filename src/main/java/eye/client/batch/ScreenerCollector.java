package eye.client.batch;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.transfer.EyeType;

import org.kohsuke.args4j.Option;

/**
 * Collects the saved stock screeners of the explorer, optionally only those of one group, and
 * skips the ones the job captured recently.
 */
public class ScreenerCollector extends Collector {

	@Option(name="-filter", usage="only screeners with this group or name, e.g. \"Capital Goods\"")
	public String filter;

	@Override
	public void gatherCandidates(ClientJob job) {
		for (LoadNode node : NavService.get().refs.values()) {
			// Only pickFilter nodes that have an id and match the filter are collected.
			if (node.getType() != EyeType.pickFilter || node.id == null || !matches(node))
				continue;
			EyeRef ref = node.createRefWithLabel();
			// Refs the job captured recently are left out.
			if (!job.isCached(ref))
				add(ref);
		}
	}

	/** True without a filter, or if one part of the node's path ("Group:Sub:Name") is the filter. */
	private boolean matches(LoadNode node) {
		if (filter == null)
			return true;
		for (String part : node.toString().split(":")) {
			// Case and surrounding spaces are ignored, e.g. the filter " capital goods" matches
			// "Energy:Capital Goods:X".
			if (part.trim().equalsIgnoreCase(filter.trim()))
				return true;
		}
		return false;
	}
}
