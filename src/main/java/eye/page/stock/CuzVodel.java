package eye.page.stock;

import eye.prop.Prop;
import eye.swing.SwingRenderingService;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;

import javax.swing.SwingUtilities;

/**
 * Customizes what a data editor page plots: the plotted variables and properties are listed in
 * show, the other variables of the strategy in hide.
 */
public class CuzVodel extends Vodel {

	public final CuzTreeVodel show;
	public final CuzTreeVodel hide;

	public CuzVodel() {
		setLabel("Plot Panel");
		show = add(new CuzTreeVodel("Plotted", "<b>Nothing is plotted.</b> Plot a variable or a property to see it here"));
		hide = add(new CuzTreeVodel("Not Plotted", "Variables that are not plotted show up here"));
	}

	/** shows the property as plotted */
	public void addProp(Prop prop) {
		// A property already shown is not added twice, and then no refresh is fired.
		if (!show.contains(prop)) {
			show.addToTree(prop);
			refresh(VodelRefreshEvent.DATA);
		}
	}

	/**
	 * puts a variable of the strategy in the tree it belongs to now; other terms are left out. The
	 * lists change on the event thread, which shows them.
	 */
	public void checkVar(TermVodel term) {
		// Local, unnamed and root terms are never listed in either tree.
		if (term.isLocal() || term.getName() == null || term.isRootTerm()) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			// Off the event thread the call is handed over to it and returns at once; the term is
			// sorted there.
			SwingRenderingService.runOnEventThread(() -> checkVar(term), true);
			return;
		}
		if (term.isPlotted()) {
			// The term is removed from the tree it leaves before it is added to the other.
			hide.removeVar(term);
			show.addVar(term);
		} else {
			show.removeVar(term);
			hide.addVar(term);
		}
		refresh(VodelRefreshEvent.DATA);
	}

	public void clear() {
		show.clear();
		hide.clear();
		refresh(VodelRefreshEvent.DATA);
	}

	/** lists the variables of the strategy anew, on the event thread */
	public void loadFromRoot(StrategyVodel strategy) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingRenderingService.runOnEventThread(() -> loadFromRoot(strategy), true);
			return;
		}
		// Both trees are emptied first, so terms no longer in the strategy drop out.
		show.clear();
		hide.clear();
		for (TermVodel term : strategy.getVarTerms()) {
			checkVar(term);
		}
		refresh(VodelRefreshEvent.DATA);
	}

}
