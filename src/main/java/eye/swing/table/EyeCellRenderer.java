package eye.swing.table;

import eye.transfer.EyeType;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for one column of an EyeTableWidget: formatCell dresses the cell for its value, and
 * onAction handles a click on a cell of the column. Rows and columns are those of the table as
 * shown.
 */
public abstract class EyeCellRenderer extends DefaultTableCellRenderer {

	protected final EyeTableWidget widget;

	public EyeCellRenderer(EyeTableWidget widget) {
		this.widget = widget;
	}

	/** sets text, icon and colors of the cell for the value */
	public abstract void formatCell(EyeType eyeType, JLabel cell, Object val, int row, int col,
			boolean isSelected);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// One label renders every cell, so the previous cell's icon is cleared before formatting.
		setIcon(null);
		// The column type is looked up by model index; the view index differs once columns are
		// hidden or moved.
		EyeType type = widget.getModel().getColumnType(table.convertColumnIndexToModel(column));
		// row and col are passed on as view indices.
		formatCell(type, this, value, row, column, isSelected);
		return this;
	}

	/** a click on the cell; true when it was handled, which stops the table's own handling */
	public boolean onAction(int row, int col) {
		return false;
	}
}
