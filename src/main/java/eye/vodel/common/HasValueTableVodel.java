package eye.vodel.common;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.vodel.HasValueVodel;

/**
 * A table whose value is the row the user selected.
 */
public abstract class HasValueTableVodel<T> extends HasValueVodel<T> {

	/** the rows shown */
	protected EyeTableModel source;

	public EyeTableModel getSource() {
		return source;
	}

	public void setSource(EyeTableModel source) {
		this.source = source;
	}

	/** a table is not filled from text */
	@Override
	public void populate(String text) {
		throw new IllegalStateException("Not supported");
	}

	/** shows the rows of the given table */
	public void setTable(EyeTable table) {
		source.setTableData(table);
	}

}
