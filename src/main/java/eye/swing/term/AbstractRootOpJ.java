package eye.swing.term;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.term.widget.RootTermView;
import eye.swing.term.widget.TermContainer;
import eye.swing.term.widget.TermNavigator;
import eye.swing.term.widget.TermView;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

/**
 * Renders root terms, each in a dock keyed by the root's label: the dock a page made for it, such
 * as the screener's "Editor", or else a new one in the center (a variable's tab, which is
 * transient: it goes when the variable goes).
 */
public abstract class AbstractRootOpJ {

	/**
	 * Adds an empty clause after the root's last one, of the type expected there, and edits it.
	 * The root must be rendered.
	 */
	public static void addClause(RootTermVodel root) {
		TermVodel clause = root.callAddChild();
		TermView.render(clause, true);
	}

	/**
	 * Builds the view of a root that has none: its container, with keyboard navigation between
	 * the terms, shown in the root's dock.
	 */
	public static void renderRoot(RootTermVodel root) {
		// a root lists its clauses one per row
		root.verticalLayout = true;
		RootTermView view = new RootTermView(root);
		TermContainer container = new TermContainer(view);
		// As a focus cycle root with TermNavigator, keyboard traversal stays among this root's
		// terms.
		container.setFocusCycleRoot(true);
		container.setFocusTraversalPolicy(new TermNavigator());

		String key = root.getLabel();
		// A dock that has the root's label, such as a page's own dock, gets the container as its
		// content.
		EyeDock dock = (EyeDock) S.docker.mgr.getFrame(key);
		if (dock == null) {
			dock = S.docker.center(key, null, container);
			// Only a dock made here can be transient, and only for a variable's root.
			dock.setTransient(root.isVarRoot());
		} else {
			dock.setContentPane(container);
		}
		// In both cases the dock keeps the root as its vodel.
		dock.vodel = root;
		if (root.hasCustomTooltip()) {
			dock.setHelpText(root.getToolTip());
		}
		// The dock is set before rerenderChild builds the terms.
		view.setDockFrame(dock);
		OpRenderer.rerenderChild(view);
	}
}
