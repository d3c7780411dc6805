// Stand-in for com.jidesoft.tree, written from the project's call sites only.
package com.jidesoft.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** Tree helpers. */
public class TreeUtils {
	private TreeUtils() {
	}

	public static void expandAll(JTree tree) {
		expandAll(tree, true);
	}

	/** Expands every node, or with false collapses every node below the root. */
	public static void expandAll(JTree tree, boolean expand) {
		if (expand) {
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
		} else {
			for (int row = tree.getRowCount() - 1; row >= 0; row--) {
				if (tree.getPathForRow(row).getPathCount() > 1) {
					tree.collapseRow(row);
				}
			}
		}
	}

	/** The number of leaves under the model's root. */
	public static int getLeafCount(TreeModel model) {
		Object root = model.getRoot();
		return root == null ? 0 : leaves(model, root);
	}

	private static int leaves(TreeModel model, Object node) {
		int count = model.getChildCount(node);
		if (count == 0) {
			return model.isLeaf(node) ? 1 : 0;
		}
		int leaves = 0;
		for (int i = 0; i < count; i++) {
			leaves += leaves(model, model.getChild(node, i));
		}
		return leaves;
	}
}
