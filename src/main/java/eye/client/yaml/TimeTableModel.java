package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.NumberUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Table model over a time series: column 0 holds the date (epoch milliseconds), every other column
 * a series. setRange shows a window of the rows; in that window the scaled (zoomed) columns hold
 * the percent change from the window's first value, so lines that start at different levels can
 * be compared. getTable always returns the whole table as loaded, getRawValueAt an unscaled value.
 */
public class TimeTableModel extends EyeTableModel {

	/**
	 * Decides which rows of the whole table may appear in a window.
	 */
	public abstract class RowFilter {
		/** the row index is that of the whole table */
		public abstract boolean include(int row);
	}

	/**
	 * Keeps the days on which a benchmark rose (bullish) or fell (bearish). The benchmark is the
	 * first of the given columns that the table has.
	 */
	public class BenchmarkFilter extends RowFilter {
		private final boolean up;
		private final String[] benchmarks;

		public BenchmarkFilter(boolean up, String... benchmarks) {
			this.up = up;
			this.benchmarks = benchmarks;
		}

		@Override
		public boolean include(int row) {
			// the first day has no change to judge
			if (row == 0) {
				return false;
			}
			int col = findBenchmark();
			if (col == -1) {
				// Without any benchmark column no day can be judged, so every day is kept.
				return true;
			}
			Object before = table.getValueAt(row - 1, col);
			Object now = table.getValueAt(row, col);
			if (!(before instanceof Number) || !(now instanceof Number)) {
				// A day whose change cannot be computed is left out.
				return false;
			}
			double change = ((Number) now).doubleValue() - ((Number) before).doubleValue();
			// A flat day, with a change of 0, is kept by neither filter.
			return up ? change > 0 : change < 0;
		}

		private int findBenchmark() {
			for (String name : benchmarks) {
				if (table.containsColumn(name)) {
					// Looked up on every call, so the column follows the table currently loaded.
					return table.findColumn(name);
				}
			}
			return -1;
		}
	}

	/**
	 * Keeps about half of the days, picked at random once per filter, so that moving the window
	 * does not change which days are kept.
	 */
	public class RandomFilter extends RowFilter {
		private final Random random = new Random();
		private final BitSet picked = new BitSet();
		private final BitSet decided = new BitSet();

		@Override
		public boolean include(int row) {
			// Each row is decided once; later calls give the same answer, however the window
			// moves.
			if (!decided.get(row)) {
				decided.set(row);
				picked.set(row, random.nextBoolean());
			}
			return picked.get(row);
		}
	}

	/** the rows of the current window, with scaled columns rebased; null until a range is set */
	public EyeTable adjustedSource;

	/** for each row of the window, its index in the whole table */
	private int[] rawRows;

	private RowFilter filter;
	private Date start;
	private Date end;
	private boolean rebase = true;
	private boolean hasRange;

	public TimeTableModel() {
		super();
	}

	/** number of rows in the whole table, whatever the window */
	public int getDataRowCount() {
		return table == null ? 0 : table.getRowCount();
	}

	/** date of the first row in the window */
	public long getFirstDate() {
		// The window must hold at least one row; otherwise the value read is null and the unboxing
		// throws.
		return ((Number) getValueAt(0, 0)).longValue();
	}

	/** date of the last row in the window */
	public long getLastDate() {
		return ((Number) getValueAt(getRowCount() - 1, 0)).longValue();
	}

	/**
	 * Value of the column on the last day of the window; for a scaled column that is its change
	 * over the window in percent. NaN when the window is empty or the value is missing.
	 */
	public double getLastValue(int col) {
		if (getRowCount() == 0) {
			return Double.NaN;
		}
		Object value = getValueAt(getRowCount() - 1, col);
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}

	/** the plotted variables: columns named like plotted terms ("plot_x") */
	public List<Integer> getPlottedVars() {
		List<Integer> vars = new ArrayList<Integer>();
		for (int col = 1; col < getColumnCount(); col++) {
			if (isPlottedVar(col)) {
				vars.add(col);
			}
		}
		return vars;
	}

	/** value of the whole table behind the given window row, never rebased */
	public Object getRawValueAt(int row, int col) {
		if (rawRows == null) {
			// Before any range is set, window rows are the rows of the whole table.
			return table.getValueAt(row, col);
		}
		return table.getValueAt(rawRows[row], col);
	}

	@Override
	public int getRowCount() {
		if (adjustedSource != null) {
			return adjustedSource.getRowCount();
		}
		return super.getRowCount();
	}

	/** the plotted variables that are scaled */
	public List<Integer> getScaledVars() {
		List<Integer> vars = new ArrayList<Integer>();
		for (int col : getPlottedVars()) {
			if (isScaled(col)) {
				vars.add(col);
			}
		}
		return vars;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (adjustedSource == null) {
			return super.getValueAt(rowIndex, columnIndex);
		}
		// Rows outside the window read as null rather than throwing.
		if (rowIndex < 0 || rowIndex >= adjustedSource.getRowCount()) {
			return null;
		}
		return adjustedSource.getValueAt(rowIndex, columnIndex);
	}

	/**
	 * Primary lines share the percent axis: every line but an unscaled plotted variable, which
	 * gets an axis of its own.
	 */
	public boolean isPrimary(int col) {
		return !isPlottedVar(col) || isScaled(col);
	}

	/** limits the rows to the filter's, in the current window; null shows every row */
	public void setFilter(RowFilter filter) {
		this.filter = filter;
		// Before the first setRange the filter is only stored; it applies from that range on.
		if (hasRange) {
			adjust();
		}
	}

	/**
	 * Shows the rows dated from start to end, both included; a null bound is open. With rebase the
	 * scaled columns are measured from the window's first value, otherwise from the table's first
	 * value.
	 */
	public void setRange(Date start, Date end, boolean rebase) {
		this.start = start;
		this.end = end;
		this.rebase = rebase;
		this.hasRange = true;
		adjust();
	}

	/** a new table drops the window of the old one */
	@Override
	public void setTableData(EyeTable data) {
		// Bounds and filter are kept; only the window goes, until setRange is called again.
		adjustedSource = null;
		rawRows = null;
		hasRange = false;
		super.setTableData(data);
	}

	private void adjust() {
		if (table == null) {
			return;
		}
		table.init();
		int rowCount = table.getRowCount();
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Sized for the whole table; only the first rows.size() entries are used.
		int[] index = new int[rowCount];
		for (int r = 0; r < rowCount; r++) {
			Object date = table.getValueAt(r, 0);
			// A row without a numeric date is not cut by the bounds, only by the filter.
			if (date instanceof Number) {
				long time = ((Number) date).longValue();
				if (start != null && time < start.getTime()) {
					continue;
				}
				if (end != null && time > end.getTime()) {
					continue;
				}
			}
			// The filter gets the index in the whole table, so BenchmarkFilter compares with the
			// day before even when that day is outside the window.
			if (filter != null && !filter.include(r)) {
				continue;
			}
			index[rows.size()] = r;
			// Rows are cloned so that rebasing replaces cells of the copy, not of the whole table.
			rows.add(table.getRow(r).clone());
		}
		int columnCount = table.getColumnNames().size();
		for (int col = 1; col < columnCount; col++) {
			if (!isScaled(col)) {
				continue;
			}
			// With rebase the base is the window's first value, otherwise the table's; NaN values
			// are skipped when looking for it.
			Double base = firstValue(rebase ? rows : table.getRows(), col);
			if (base == null) {
				// A column with no number at all keeps its raw values.
				continue;
			}
			for (Object[] row : rows) {
				// Cells that are not numbers are left as they are.
				if (row[col] instanceof Number) {
					row[col] = NumberUtil.getChange(base, row[col]);
				}
			}
		}
		EyeTable window = table.copy();
		window.setRows(rows);
		rawRows = new int[rows.size()];
		System.arraycopy(index, 0, rawRows, 0, rows.size());
		// Set last, so getRowCount and getValueAt switch to the window only once it is complete.
		adjustedSource = window;
	}

	private Double firstValue(List<Object[]> rows, int col) {
		for (Object[] row : rows) {
			if (row[col] instanceof Number && !Double.isNaN(((Number) row[col]).doubleValue())) {
				return ((Number) row[col]).doubleValue();
			}
		}
		return null;
	}

	private boolean isPlottedVar(int col) {
		String name = getColumnName(col);
		// Both the "plot_" and the "plot-" prefix count.
		return name.startsWith("plot_") || name.startsWith("plot-");
	}

}
