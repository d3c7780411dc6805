package eye.swing.common.screen.controltree;

import eye.page.stock.ToolTreeVodel;
import eye.prop.Prop;
import eye.util.charactoristic.Lambda;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;

/**
 * The tools of the formula editor: properties, operators and formulas. Leaves can be dragged onto
 * terms, and a plot panel can be shown beside the tree.
 */
public class ToolTreeView<Vodel extends ToolTreeVodel> extends ControlTreeView<Vodel> {

	/** the plot panel shown beside the tree, or null */
	private CuzView showIn;

	@Override
	public void display() {
		super.display();
		tree.setDragEnabled(true);
		// A new NodeTransfer is installed on each display, so the leaves of the tree can be
		// dragged onto terms.
		tree.setTransferHandler(new NodeTransfer(tree));
	}

	/**
	 * Opens the tree on the properties, or on the operators for an op style, with the filter
	 * cleared, so the user can pick what to insert.
	 */
	public void insertProp(ControlTreeVodel.Style style) {
		// Every style other than op opens the properties.
		final ControlTreeVodel.Style rootStyle = style == ControlTreeVodel.Style.op ? ControlTreeVodel.Style.opRoot
				: ControlTreeVodel.Style.propertyRoot;
		// The filter is cleared first, so every group is in the tree before it is expanded or
		// collapsed.
		searchBox.setSearchingText("");
		collapseNonUserOpened();
		final ControlNode root = getDisplayRoot();
		root.apply(new Lambda<ControlNode>() {
			@Override
			public boolean apply(ControlNode node) {
				if (node == root) {
					return true;
				}
				// Only the top-level groups are expanded or collapsed. Deeper nodes are left as
				// they are.
				if (node.getParent() == root) {
					if (node.style == rootStyle) {
						expand(node);
						tree.scrollPathToVisible(new TreePath(node.getPath()));
					} else {
						collapse(node);
					}
				}
				return false;
			}
		});
		// Focus goes to the search box, so the user can start typing a filter at once.
		searchBox.getTextField().requestFocus();
	}

	@Override
	public void setCellRenderer() {
		tree.setCellRenderer(new ToolTreeCellRenderer());
	}

	/** shows the plot panel beside the tree; null shows none */
	public void setShowIn(CuzView showIn) {
		// The previous panel is removed first, so at most one plot panel is docked.
		if (this.showIn != null) {
			remove(this.showIn);
		}
		this.showIn = showIn;
		if (showIn != null) {
			// The width is at least 250px, preferably 30% and at most 400px. For example, a view
			// 1000px wide gives the panel 300px.
			add(showIn, new CC().dockEast().width("250px:30%:400px").growY());
		}
		// Components were added or removed after layout, so the view is laid out and painted
		// again.
		revalidate();
		repaint();
	}

	/** selects the property's node, with the filter cleared, and describes it */
	public void showProp(final Prop prop) {
		searchBox.setSearchingText("");
		// This is a one-element array because the anonymous class can only read final locals, yet
		// it must record the match.
		final ControlNode[] found = new ControlNode[1];
		getDisplayRoot().apply(new Lambda<ControlNode>() {
			@Override
			public boolean apply(ControlNode node) {
				// The first match is kept and later equal properties are ignored.
				if (found[0] == null && node instanceof ToolTreeVodel.PropNode
						&& ((ToolTreeVodel.PropNode) node).prop.equals(prop)) {
					found[0] = node;
				}
				return found[0] == null;
			}
		});
		// A property that is not in the tree selects nothing and shows no tip.
		if (found[0] != null) {
			selectNode(found[0]);
			displayToolTip(found[0]);
		}
	}

	/**
	 * Drags the selected leaf of a control tree as a ControlTreeVodel.flavor.
	 */
	public static class NodeTransfer extends TransferHandler {

		protected final JTree tree;

		public NodeTransfer(JTree tree) {
			this.tree = tree;
		}

		@Override
		public int getSourceActions(JComponent c) {
			// The drop target chooses whether the node is copied or moved.
			return COPY_OR_MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			TreePath path = tree.getSelectionPath();
			// Only leaves are dragged. Returning null starts no drag.
			if (path == null || !((ControlNode) path.getLastPathComponent()).isLeaf()) {
				return null;
			}
			final ControlNode node = (ControlNode) path.getLastPathComponent();
			return new Transferable() {
				@Override
				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					// The node object itself is handed to the drop target.
					if (!isDataFlavorSupported(flavor)) {
						throw new UnsupportedFlavorException(flavor);
					}
					return node;
				}

				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { ControlTreeVodel.flavor };
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return ControlTreeVodel.flavor.equals(flavor);
				}
			};
		}

		/** the dragged node, or null when the drop holds none */
		protected ControlNode getNode(TransferHandler.TransferSupport support) {
			try {
				return (ControlNode) support.getTransferable().getTransferData(ControlTreeVodel.flavor);
			} catch (UnsupportedFlavorException | IOException e) {
				return null;
			}
		}
	}
}
