package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The tools of filter pages: besides the formulas, the stock screeners, whose filters can be
 * imported into the page's strategy.
 */
public class FilterControlTreeVodel extends ToolTreeVodel {

	private static final String SCREENERS = "Stock Screeners";

	@Override
	public void updateFormulas() {
		super.updateFormulas();
		final List<ControlNode> screeners = new ArrayList<ControlNode>();
		NavService nav = NavService.get();
		// Until the navigation refs are loaded, the screener list stays empty.
		if (nav.refs != null) {
			for (LoadTreeVodel.LoadNode node : nav.refs.values()) {
				// Internal pick filters and nodes that are not leaves are not offered.
				if (node.getType() == EyeType.pickFilter && !node.internal && node.isLeaf()) {
					screeners.add(copyNode(node, Style.pickFilter));
				}
			}
		}
		// Replaced as a whole, so screeners gone since the last update drop out.
		replaceChildren(ensureActionRoot(SCREENERS, "Stock screeners whose filter you can import"), screeners);
	}

}
