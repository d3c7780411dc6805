package eye.page.stock;

import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.swing.LazyAction;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.vodel.common.TickerMapVodel;

import java.util.HashSet;
import java.util.Set;

/**
 * Map of watched securities with their trading signals. On the home page its filter hides the
 * rows that call for no trade, except the securities added to it (the account's positions).
 */
public class WatchMapVodel extends TickerMapVodel {

	/**
	 * Shows the rows whose signal calls for a trade, and every row of a security the account holds
	 * now or that a buy signal marked held.
	 */
	public final class HoldingFilter extends RowFilterTable.RowFilter {

		private final Set<String> held = new HashSet<String>();
		private int actionCol;

		/**
		 * shows the rows of the account's positions as they are now, by filtering the map again on
		 * the event thread
		 */
		public void addPositions() {
			// The LazyAction runs later on the event thread. The map may have no table by then, so
			// filtering waits until it has one.
			new LazyAction() {
				@Override
				public void run() {
					if (WatchMapVodel.this.getTable() != null) {
						WatchMapVodel.this.getSource().applyFilter();
						WatchMapVodel.this.refreshData();
					}
				}
			};
		}

		@Override
		public void init(EyeTable table) {
			super.init(table);
			// -1 when the table has no action column; then no row is hidden.
			actionCol = table.containsColumn("action") ? table.findColumn("action") : -1;
		}

		@Override
		public boolean isValueFiltered(Object[] row) {
			// row[0] is the ticker id. A held security is shown whatever its signal says.
			if (held.contains(row[0]) || PositionService.get().getAnyPosition((String) row[0]) != null) {
				return false;
			}
			if (actionCol == -1 || row[actionCol] == null) {
				return false;
			}
			Signal signal = Signal.parse((String) row[actionCol]);
			// Only entry and exit signals keep a row shown; any other signal hides it.
			return !signal.isEnter() && !signal.isExit();
		}
	}

	public final HoldingFilter filter = new HoldingFilter();

	public WatchMapVodel(String name) {
		super(name);
	}

	/** after a buy signal went through, the row no longer calls for a trade and its security is held, so it stays shown */
	public void registerBuy(Object rowId) {
		Object[] row = getTickerTable().getByRowId(rowId);
		if (row != null) {
			// held keeps the row shown even before PositionService knows of the new position,
			// because its action becomes hold, which the filter would hide.
			filter.held.add((String) row[0]);
			getSource().updateRow(row, "action", Signal.hold.name());
		}
	}

	/** sets a cell of the row with the given row id (the table's first column is the ticker id) */
	@Override
	public void updateById(Object rowId, String column, Object value) {
		// A row id with no row is ignored.
		Object[] row = getTickerTable().getByRowId(rowId);
		if (row != null) {
			getSource().updateRow(row, column, value);
		}
	}

}
