/*
 * Accepts drops of plotted variable nodes on a tree and stops plotting each one dropped. The
 * constructor installs this handler on both the tree and its view, and enables dragging from the
 * tree; importData repeats canImport's check before it acts, then passes the term to the owner's
 * vodel.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.ToolTreeVodel;
import eye.swing.term.widget.TermView;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.TermVodel;

import javax.swing.TransferHandler;

/**
 * Drag and drop of the not-plotted tree of a plot panel: a plotted variable dropped on it is no
 * longer plotted.
 */
public class CuzHideTransfer extends ToolTreeView.NodeTransfer {

	private final CuzView owner;

	public CuzHideTransfer(CuzTreeView hide, CuzView owner) {
		super(hide.tree);
		this.owner = owner;
		hide.tree.setDragEnabled(true);
		hide.tree.setTransferHandler(this);
		hide.setTransferHandler(this);
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		// Anything other than a control-tree node drag is refused before getNode is asked for the
		// node.
		if (!support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			return false;
		}
		ControlNode node = getNode(support);
		return node instanceof ToolTreeVodel.VarNode && ((ToolTreeVodel.VarNode) node).term.isPlotted();
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		// canImport has just confirmed a plotted VarNode, so this cast holds.
		TermVodel term = ((ToolTreeVodel.VarNode) getNode(support)).term;
		// A term shown by a TermView is unplotted through that view; any other term is renamed to
		// its simple name instead.
		if (term.getWidget() instanceof TermView) {
			((TermView) term.getWidget()).setPlot(false);
		} else {
			term.callRename(term.getSimpleName());
		}
		owner.vodel.checkVar(term);
		return true;
	}
}
