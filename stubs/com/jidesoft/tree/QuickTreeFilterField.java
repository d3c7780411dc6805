// Stand-in for com.jidesoft.tree, written from the project's call sites only.
package com.jidesoft.tree;

import com.jidesoft.grid.QuickFilterField;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * A quick filter field over a tree model: its display model, made once by
 * createDisplayTreeModel, filters the tree with the field's filter and refreshes whenever the
 * searching text is applied. A tree set on it is expanded to show the matches.
 */
public class QuickTreeFilterField extends QuickFilterField {
	private final TreeModel treeModel;
	private FilterableTreeModel displayTreeModel;
	private boolean hideEmptyParentNode;
	private JTree tree;

	public QuickTreeFilterField(TreeModel treeModel) {
		this.treeModel = treeModel;
		addPropertyChangeListener("searchingText", e -> {
			getDisplayTreeModel().refresh();
			if (tree != null && !getSearchingText().isEmpty()) {
				TreeUtils.expandAll(tree);
			}
		});
	}

	protected FilterableTreeModel createDisplayTreeModel(TreeModel model) {
		return new FilterableTreeModel(model);
	}

	public FilterableTreeModel getDisplayTreeModel() {
		if (displayTreeModel == null) {
			displayTreeModel = createDisplayTreeModel(treeModel);
			displayTreeModel.setHideEmptyParentNode(hideEmptyParentNode);
			displayTreeModel.addFilter(getFilter());
		}
		return displayTreeModel;
	}

	/** With true, a parent whose children are all filtered out is hidden too. */
	public void setHideEmptyParentNode(boolean hideEmptyParentNode) {
		this.hideEmptyParentNode = hideEmptyParentNode;
		if (displayTreeModel != null) {
			displayTreeModel.setHideEmptyParentNode(hideEmptyParentNode);
		}
	}

	public void setTree(JTree tree) {
		this.tree = tree;
	}
}
