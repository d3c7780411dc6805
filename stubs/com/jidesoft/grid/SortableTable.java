// Stand-in for com.jidesoft.grid, written from the project's call sites only.
package com.jidesoft.grid;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table whose rows sort by a click on a column header. When its model is a ToolTipSupport, the
 * header shows each column's tool tip from it.
 */
public class SortableTable extends JTable {
	public SortableTable(TableModel model) {
		super(model);
		setAutoCreateRowSorter(true);
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		JTableHeader header = new JTableHeader(columnModel) {
			@Override
			public String getToolTipText(MouseEvent e) {
				int column = columnAtPoint(e.getPoint());
				TableModel model = SortableTable.this.getModel();
				if (column >= 0 && model instanceof ToolTipSupport) {
					return ((ToolTipSupport) model).getToolTipText(convertColumnIndexToModel(column));
				}
				return super.getToolTipText(e);
			}
		};
		ToolTipManager.sharedInstance().registerComponent(header);
		return header;
	}
}
