package eye.client.service.stock;

import eye.service.stock.PositionService;
import eye.service.stock.TickerTable;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

import java.util.ArrayList;

/**
 * Model of a ticker map: one row per security. A row filter may hide rows; the model then shows
 * only the rows the filter keeps, while the table as loaded is kept to filter again.
 */
public class TickerTableModel extends EyeTableModel {

	private final TickerMapVodel vodel;

	/** the table as loaded */
	private TickerTable all;

	private RowFilterTable.RowFilter rowFilter;

	public TickerTableModel(TickerMapVodel vodel) {
		super();
		this.vodel = vodel;
	}

	/** shows again the rows the row filter keeps, without telling listeners */
	public void applyFilter() {
		if (all != null) {
			// Listeners are not told; a caller that changes the filter must refresh the view
			// itself.
			table = filter(all);
		}
	}

	/** the rows shown */
	public TickerTable getTickerTable() {
		// table holds a TickerTable once setTableData or applyFilter has run.
		return (TickerTable) table;
	}

	public void setRowFilter(RowFilterTable.RowFilter rowFilter) {
		this.rowFilter = rowFilter;
		applyFilter();
	}

	/**
	 * The loaded table becomes a ticker table; the account's positions, when known, set the
	 * weights of their rows.
	 */
	@Override
	public void setTableData(EyeTable data) {
		// The full table is kept, so a later filter change can bring hidden rows back.
		all = toTickerTable(data);
		// filter briefly sets table to the loaded rows; super.setTableData then replaces them with
		// the shown ones.
		super.setTableData(filter(all));
		PositionService positions = Env.get().getService(PositionService.class);
		if (positions != null && positions.isReady()) {
			// Positions are applied to the shown table, after filtering.
			positions.process(getTickerTable());
		}
	}

	/** orders the rows by the map's groups */
	public void updateSort() {
		TickerSorterService sorter = TickerSorterService.get();
		if (sorter != null) {
			sorter.sort(vodel);
		} else {
			vodel.useDefaultSort();
		}
	}

	/** the same table as a ticker table, sharing its metadata and rows */
	private static TickerTable toTickerTable(EyeTable data) {
		// Initialised before its columns and rows are read.
		data.init();
		if (data instanceof TickerTable) {
			return (TickerTable) data;
		}
		TickerTable tickers = new TickerTable();
		// Only the contents, column names and types, rows and useIndex are carried over.
		tickers.contents.putAll(data.contents);
		tickers.setColumnNames(data.getColumnNames());
		if (data.getColumnTypes() != null) {
			tickers.setColumnTypes(data.getColumnTypes());
		}
		tickers.setRows(data.getRows());
		tickers.useIndex = data.useIndex;
		return tickers;
	}

	private TickerTable filter(TickerTable loaded) {
		if (rowFilter == null) {
			// Without a filter, the loaded table itself is shown.
			return loaded;
		}
		// the filter looks its columns up in this model, so the model holds the loaded rows first
		table = loaded;
		rowFilter.init(loaded);
		ArrayList<Object[]> kept = new ArrayList<Object[]>();
		for (Object[] row : loaded.allRows()) {
			if (!rowFilter.isValueFiltered(row)) {
				kept.add(row);
			}
		}
		// The kept rows go into a copy rather than into the loaded table, which later filters
		// start from.
		TickerTable shown = (TickerTable) loaded.copy();
		shown.setRows(kept);
		return shown;
	}

}
