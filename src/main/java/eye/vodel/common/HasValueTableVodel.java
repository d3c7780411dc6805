package eye.vodel.common;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.charactoristic.HasDataSource;
import eye.vodel.HasValueVodel;

/**
 * A table whose value is the row the user selected. Its rows come with the page's data, so it is
 * refreshed when they arrive.
 */
public abstract class HasValueTableVodel<T> extends HasValueVodel<T> implements HasDataSource {

	/** the rows shown */
	protected EyeTableModel source;

	public int findColumn(String columnName) {
		// source must be set before these calls; while it is null they throw a
		// NullPointerException.
		return source.findColumn(columnName);
	}

	public EyeTableModel getSource() {
		return source;
	}

	public void setSource(EyeTableModel source) {
		this.source = source;
	}

	/** shows the rows of the given table */
	public void setTable(EyeTable table) {
		// Fills the existing model; source itself stays the same object.
		source.setTableData(table);
	}

	/** sets a cell of the row with the given id */
	public void updateById(Object id, String column, Object value) {
		// The row is found by its id in the model, not by its position.
		source.updateById(id, column, value);
	}

}
