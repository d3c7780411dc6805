// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * The data of a treemap: one field per column of a table model, one leaf per row, the leaves
 * grouped by the settings' group-by fields. The tree is built again whenever the table or the
 * settings change, and listeners are told.
 */
public class TreeMapModel {

	private final TableModel table;
	private final TreeMapSettings settings;
	private final List<TreeMapField> fields = new ArrayList<>();
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
	private AbstractTreeMapNode.Group root;

	public TreeMapModel(TableModel table) {
		this.table = table;
		this.settings = new TreeMapSettings(this);
		readFields();
		table.addTableModelListener(e -> {
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
				readFields();
			changed();
		});
	}

	public TableModel getTableModel() {
		return table;
	}

	public TreeMapSettings getSettings() {
		return settings;
	}

	/** The fields, one per column in column order. */
	public List<TreeMapField> getFields() {
		return new ArrayList<>(fields);
	}

	/** The field of the column with this name, or null. */
	public TreeMapField getField(String name) {
		for (TreeMapField f : fields) {
			if (f.getName().equals(name))
				return f;
		}
		return null;
	}

	public AbstractTreeMapNode getRoot() {
		if (root == null)
			build();
		return root;
	}

	/**
	 * A leaf's cell of the field, or for a group the aggregation (from the field's settings) of its
	 * leaves' cells.
	 */
	public Object getValue(AbstractTreeMapNode node, TreeMapField field) {
		if (node.isLeaf())
			return table.getValueAt(node.getRow(), field.column);
		List<Integer> rows = new ArrayList<>();
		node.collectRows(rows);
		List<Object> values = new ArrayList<>(rows.size());
		for (int row : rows)
			values.add(table.getValueAt(row, field.column));
		Aggregation aggregation = settings.getFieldSettings(field).getAggregation();
		return aggregation == null ? null : aggregation.aggregate(values);
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	void settingsChanged() {
		changed();
	}

	private void changed() {
		root = null;
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : listeners)
			l.stateChanged(event);
	}

	/** Reads the columns, keeping the field object of each column name that is still there. */
	private void readFields() {
		Map<String, TreeMapField> old = new HashMap<>();
		for (TreeMapField f : fields)
			old.putIfAbsent(f.getName(), f);
		fields.clear();
		for (int c = 0; c < table.getColumnCount(); c++) {
			String name = table.getColumnName(c);
			TreeMapField f = old.remove(name);
			if (f == null) {
				f = new TreeMapField(c, name, table.getColumnClass(c));
			} else {
				f.column = c;
				f.type = table.getColumnClass(c);
			}
			fields.add(f);
		}
		settings.retain(fields);
	}

	private void build() {
		List<TreeMapField> groupBy = settings.getGroupByFields();
		AbstractTreeMapNode.Group top = new AbstractTreeMapNode.Group(null, null, null);
		Map<AbstractTreeMapNode.Group, Map<Object, AbstractTreeMapNode.Group>> subgroups = new HashMap<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			AbstractTreeMapNode.Group node = top;
			for (TreeMapField field : groupBy) {
				Object value = table.getValueAt(row, field.column);
				Map<Object, AbstractTreeMapNode.Group> byValue = subgroups.computeIfAbsent(node,
						k -> new LinkedHashMap<>());
				AbstractTreeMapNode.Group group = byValue.get(value);
				if (group == null) {
					group = new AbstractTreeMapNode.Group(node, field, value);
					byValue.put(value, group);
					node.children.add(group);
				}
				node = group;
			}
			node.children.add(new AbstractTreeMapNode.Leaf(node, row));
		}
		size(top);
		root = top;
	}

	/** Sets the sizes: a leaf's is the absolute size value (0 when missing), a group's the sum. */
	private double size(AbstractTreeMapNode node) {
		double size;
		if (node.isLeaf()) {
			TreeMapField sizeField = settings.getSizeField();
			if (sizeField == null) {
				size = 1;
			} else {
				Object v = table.getValueAt(node.getRow(), sizeField.column);
				size = v instanceof Number ? Math.abs(((Number) v).doubleValue()) : 0;
				if (Double.isNaN(size) || Double.isInfinite(size))
					size = 0;
			}
		} else {
			size = 0;
			for (AbstractTreeMapNode child : node.getChildren())
				size += size(child);
		}
		node.size = size;
		return size;
	}
}
