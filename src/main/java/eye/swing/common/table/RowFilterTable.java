package eye.swing.common.table;

import eye.transfer.EyeTable;

/**
 * Tables whose rows a filter may hide.
 */
public class RowFilterTable {

	/**
	 * Decides which rows of a table are hidden. It is initialized with the table before the rows
	 * are tested, so it can look up its columns there.
	 */
	public abstract static class RowFilter {

		/** the table whose rows are being tested */
		protected EyeTable table;

		public void init(EyeTable table) {
			// A filter holds one table at a time. Calling init with another table replaces it.
			this.table = table;
		}

		/** true if the row is to be hidden */
		public abstract boolean isValueFiltered(Object[] row);
	}
}
