// Stand-in for com.jidesoft.tree, written from the project's call sites only.
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * A view of an actual tree model that shows only the nodes its filters let through, and the
 * ancestors of those nodes; the root always shows. The nodes are the actual model's own objects.
 * In AND mode a node passes when no filter hides it, otherwise when not every filter hides it.
 * The view is worked out again for the whole tree by refresh, which runs whenever the actual model
 * changes.
 */
public class FilterableTreeModel extends DefaultTreeModel {
	private TreeModel actualModel;
	private final List<Filter> filters = new ArrayList<>();
	private boolean andMode;
	private boolean hideEmptyParentNode;
	private Map<Object, List<Object>> visibleChildren = new IdentityHashMap<>();
	private final TreeModelListener actualListener = new TreeModelListener() {
		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			refresh();
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			refresh();
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			refresh();
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e) {
			refresh();
		}
	};

	public FilterableTreeModel(TreeModel actualModel) {
		super((TreeNode) actualModel.getRoot());
		this.actualModel = actualModel;
		actualModel.addTreeModelListener(actualListener);
		compute();
	}

	public TreeModel getActualModel() {
		return actualModel;
	}

	public void setActualModel(TreeModel actualModel) {
		this.actualModel.removeTreeModelListener(actualListener);
		this.actualModel = actualModel;
		actualModel.addTreeModelListener(actualListener);
		root = (TreeNode) actualModel.getRoot();
		refresh();
	}

	public void addFilter(Filter filter) {
		filters.add(filter);
		refresh();
	}

	public void setAndMode(boolean andMode) {
		this.andMode = andMode;
		refresh();
	}

	/** The whole tree is always filtered at once here, so this changes nothing. */
	public void setFilterEntireTreeImmediately(boolean immediately) {
	}

	void setHideEmptyParentNode(boolean hideEmptyParentNode) {
		this.hideEmptyParentNode = hideEmptyParentNode;
		refresh();
	}

	/** Works out the visible nodes again and tells the listeners the whole structure changed. */
	public void refresh() {
		compute();
		if (root != null) {
			nodeStructureChanged(root);
		}
	}

	@Override
	public int getChildCount(Object parent) {
		List<Object> children = visibleChildren.get(parent);
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getChild(Object parent, int index) {
		List<Object> children = visibleChildren.get(parent);
		return children == null || index < 0 || index >= children.size() ? null : children.get(index);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		List<Object> children = visibleChildren.get(parent);
		return children == null ? -1 : children.indexOf(child);
	}

	@Override
	public boolean isLeaf(Object node) {
		return actualModel.isLeaf(node);
	}

	private void compute() {
		visibleChildren = new IdentityHashMap<>();
		Object r = actualModel.getRoot();
		if (r != null) {
			visibleChildren.put(r, visibleChildrenOf(r));
		}
	}

	private List<Object> visibleChildrenOf(Object node) {
		List<Object> shown = new ArrayList<>();
		for (Object child : childrenOf(node)) {
			List<Object> grand = visibleChildrenOf(child);
			boolean emptyParent = hideEmptyParentNode && !actualModel.isLeaf(child) && grand.isEmpty();
			if (!grand.isEmpty() || (!isFiltered(child) && !emptyParent)) {
				visibleChildren.put(child, grand);
				shown.add(child);
			}
		}
		return shown;
	}

	/**
	 * The node's children as one walk over them (the actual model's nodes are TreeNodes): the
	 * actual tree may change on another thread meanwhile, and a count read before the children
	 * would then point past them. Children removed during the walk are left out; the change is
	 * followed by a refresh of its own.
	 */
	private List<Object> childrenOf(Object node) {
		List<Object> children = new ArrayList<>();
		Enumeration<? extends TreeNode> walk = ((TreeNode) node).children();
		try {
			while (walk.hasMoreElements()) {
				children.add(walk.nextElement());
			}
		} catch (NoSuchElementException removed) {
			// the node lost children while they were read
		}
		return children;
	}

	@SuppressWarnings("unchecked")
	private boolean isFiltered(Object node) {
		if (filters.isEmpty()) {
			return false;
		}
		for (Filter f : filters) {
			boolean hidden = f.isValueFiltered(node);
			if (andMode && hidden) {
				return true;
			}
			if (!andMode && !hidden) {
				return false;
			}
		}
		return !andMode;
	}
}
