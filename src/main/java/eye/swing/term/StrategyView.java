package eye.swing.term;

import eye.swing.AbstractView;
import eye.swing.S;
import eye.swing.term.widget.RootTermView;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

/**
 * The view of a strategy. It shows nothing itself: each root term of the strategy (buy rules,
 * a filter, a variable...) is rendered in a dock of its own. Roots marked never rendered are left
 * out.
 */
public class StrategyView extends AbstractView<StrategyVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	@Override
	public void display() {
		for (RootTermVodel root : vodel.getRootTerms()) {
			if (root.getWidget() == null && !root.isNeverRendered()) {
				AbstractRootOpJ.renderRoot(root);
			}
		}
	}

	/** new data for the strategy, such as choices applied to it, is shown */
	@Override
	public void onRefresh(VodelRefreshEvent event) {
		if (VodelRefreshEvent.DATA.equals(event.propName)) {
			refresh();
		}
	}

	/**
	 * Brings the docks up to date with the strategy after its terms changed: roots without a view
	 * are rendered, the others rerendered.
	 */
	@Override
	public void refresh() {
		for (RootTermVodel root : vodel.getRootTerms()) {
			if (root.isNeverRendered()) {
				continue;
			}
			if (root.getWidget() instanceof RootTermView) {
				((RootTermView) root.getWidget()).rerender();
			} else {
				AbstractRootOpJ.renderRoot(root);
			}
		}
		if (S.docker != null) {
			S.docker.revalidate();
		}
	}

	/** renders every root afresh, as after the strategy was replaced by undo */
	public void render() {
		for (RootTermVodel root : vodel.getRootTerms()) {
			if (root.isNeverRendered()) {
				continue;
			}
			root.clearWidget();
			AbstractRootOpJ.renderRoot(root);
		}
		if (S.docker != null) {
			S.docker.revalidate();
		}
	}
}
