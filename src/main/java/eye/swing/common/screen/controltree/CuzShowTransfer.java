/*
 * Accepts drops on a plot panel's tree: a dragged variable node is plotted, and a dragged property
 * node is added to the panel's shown properties. importData re-runs canImport before acting, and
 * both read the dropped node through the inherited getNode. A variable that is already plotted, or
 * a property that is already shown, is refused.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.ToolTreeVodel;
import eye.swing.term.widget.TermView;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.TermVodel;

import javax.swing.TransferHandler;

/**
 * Drag and drop of the plotted tree of a plot panel: a variable dropped on it is plotted, and so
 * is a property dragged from the tools.
 */
public class CuzShowTransfer extends ToolTreeView.NodeTransfer {

	private final CuzView owner;

	public CuzShowTransfer(CuzTreeView show, CuzView owner) {
		super(show.tree);
		this.owner = owner;
		show.tree.setDragEnabled(true);
		// The handler goes on both the tree and its panel, so a drop is accepted on either of
		// them.
		show.tree.setTransferHandler(this);
		show.setTransferHandler(this);
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		if (!support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			return false;
		}
		ControlNode node = getNode(support);
		if (node instanceof ToolTreeVodel.VarNode) {
			return !((ToolTreeVodel.VarNode) node).term.isPlotted();
		}
		// A null node, returned when the drop holds no node, fails both instanceof tests and is
		// refused.
		return node instanceof ToolTreeVodel.PropNode && !owner.vodel.show.contains(((ToolTreeVodel.PropNode) node).prop);
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		ControlNode node = getNode(support);
		if (node instanceof ToolTreeVodel.VarNode) {
			TermVodel term = ((ToolTreeVodel.VarNode) node).term;
			// A term rendered as a TermView is plotted through its widget; any other term is
			// plotted directly.
			if (term.getWidget() instanceof TermView) {
				((TermView) term.getWidget()).setPlot(true);
			} else {
				term.callPlotVar();
			}
			owner.vodel.checkVar(term);
		} else {
			owner.vodel.addProp(((ToolTreeVodel.PropNode) node).prop);
		}
		return true;
	}
}
