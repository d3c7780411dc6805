// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A rectangle of a treemap: a leaf stands for one table row, a group for the rows that share the
 * values of the group-by fields (the root holds all rows).
 */
public abstract class AbstractTreeMapNode {

	private final AbstractTreeMapNode parent;
	/** The node's place on the treemap, set by the layout. */
	Rectangle2D bounds;
	/** The node's share of area: its size value for a leaf, the sum of its children for a group. */
	double size;

	AbstractTreeMapNode(AbstractTreeMapNode parent) {
		this.parent = parent;
	}

	public AbstractTreeMapNode getParent() {
		return parent;
	}

	/** The table row behind a leaf; -1 for a group. */
	public abstract int getRow();

	public abstract List<AbstractTreeMapNode> getChildren();

	public boolean isLeaf() {
		return getRow() >= 0;
	}

	/** Adds the rows of the leaves under this node to rows. */
	void collectRows(List<Integer> rows) {
		if (isLeaf()) {
			rows.add(getRow());
		} else {
			for (AbstractTreeMapNode child : getChildren())
				child.collectRows(rows);
		}
	}

	static final class Leaf extends AbstractTreeMapNode {

		private final int row;

		Leaf(AbstractTreeMapNode parent, int row) {
			super(parent);
			this.row = row;
		}

		@Override
		public int getRow() {
			return row;
		}

		@Override
		public List<AbstractTreeMapNode> getChildren() {
			return Collections.emptyList();
		}

		@Override
		public String toString() {
			return "row " + row;
		}
	}

	static final class Group extends AbstractTreeMapNode {

		/** The field whose value the children share, null for the root. */
		final TreeMapField field;
		final Object value;
		final List<AbstractTreeMapNode> children = new ArrayList<>();

		Group(AbstractTreeMapNode parent, TreeMapField field, Object value) {
			super(parent);
			this.field = field;
			this.value = value;
		}

		@Override
		public int getRow() {
			return -1;
		}

		@Override
		public List<AbstractTreeMapNode> getChildren() {
			return Collections.unmodifiableList(children);
		}

		@Override
		public String toString() {
			return field == null ? "root" : field.getName() + "=" + value;
		}
	}
}
