/*
 * Adapts an EyeTable to Swing's AbstractTableModel so grids and charts can read it, and most
 * accessors simply delegate to the wrapped table. setTableData stamps lastUpdate, initialises the
 * table and calls refreshData. refreshData runs the onSetTableData hook before firing a
 * data-changed event. The timestamp lets getValueAt quietly return null for out-of-range reads
 * just after a swap. Helpers derive double arrays, numeric ranges, character widths and labels
 * from columns, and updates write into a row array and then refresh the whole model.
 */
package eye.transfer;

import com.jidesoft.chart.util.Pair;
import com.jidesoft.grid.ToolTipSupport;

import eye.client.EyeTypeLinker;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.term.TermVodel;

import javax.swing.table.AbstractTableModel;

public class EyeTableModel extends AbstractTableModel implements ToolTipSupport, PrettyPrintable {

    /**
     * Null until setTableData runs; getRowCount and toPrettyString guard against null, and the
     * other accessors dereference it directly.
     */
    protected EyeTable table;
    /**
     * Wall-clock millis of the last setTableData call; zero means no data has been set yet, which
     * getValueAt uses to decide whether to log.
     */
    private long lastUpdate;

    public EyeTableModel() {
        super();
    }

    public EyeTableModel(EyeTable data) {
        this();
        setTableData(data);
    }

    /**
     * Two names are renamed outright, names starting with "monte-" are split by formatMonte, and
     * every other name goes through TermVodel.getLabel.
     */
    public static String formatColumnLabel(String columnName) {
        if (columnName.equals("SPY")) return "S&P 500";
        if (columnName.equals("Russell 2000")) return "Small Caps";

        if (columnName.startsWith("monte-"))
            return formatMonte(columnName);
        return TermVodel.getLabel(columnName);
    }

    private static String formatMonte(String columnName) {
        // Traced on the sample: "monte-1234.45:624" becomes percent "1234.45" and days "624",
        // giving "1234.45<br>" plus the styled days; underscores in the days part become spaces. A
        // name without a colon makes indexOf return -1, and substring(0, -1) then throws.
        columnName = columnName.substring("monte-".length());
        // monte-1234.45:624
        int pos = columnName.indexOf(":");
        String percent = columnName.substring(0, pos);
        String days = columnName.substring(pos+1);
        days = days.replace("_", " ");
        return percent + "<br>" + Styles.Fonts.s2(days);
    }

    public boolean containsColumn(String columnName) {
        return table.containsColumn(columnName);
    }

    public double[] createDoubleColumn(int i) {
        return createDoubleColumn(i, 0, getRowCount());
    }

    /**
     * chart needs location 0
     */
    public double[] createDoubleColumn(int column, int start, int end) {
        // The array is sized to the full row count whatever start and end are, so positions
        // outside [start, end) stay 0.0 and index i still matches row i. A null cell throws
        // NullPointerException on unboxing.
        double[] col = new double[getRowCount()];
        for (int i = start; i < end; i++) {
            col[i] = ((Number)getValueAt(i, column)).doubleValue();
        }
        return col;
    }

    public double[] createDoubleColumn(String xCol) {
        return createDoubleColumn(findColumn(xCol));
    }

    public double[] createDoubleColumn(String xCol, int start, int end) {
        return createDoubleColumn(findColumn(xCol), start, end);
    }

    @Override public int findColumn(String columnName) {
        return table.findColumn(columnName);
    }

    public String formatValueAt(int row, int column) {
        // The column's declared type does the rendering, so null cells come out as an empty
        // string.
        EyeType type = table.getColumnTypes().get(column);
        return type.format(getValueAt(row, column));
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Declared column types win and are mapped through EyeTypeLinker. Without them the class
        // of row 0's value is used, and an empty untyped table reports Double.
        if (table.getColumnTypes() != null) {
            EyeType type = table.getColumnTypes().get(column);
            return EyeTypeLinker.getType(type);
        }
        if (table.getRowCount() > 0)
            return table.getValueAt(0, column).getClass();
        return Double.class;
    }

    public String getColumnColor(int column) {
        return Colors.getColumnColor(table, column);
    }

    @Override
    public int getColumnCount() {
        return table.getColumnNames().size();
    }

    public int getColumnIndex(String column) {
        return table.getColumnNames().indexOf(column);
    }

    public String getColumnLabel(int columnIndex) {
        // A label stored on the table takes precedence over one derived from the column name.
        String label = table.getLabel(columnIndex);
        if (label != null)
            return label;
        return formatColumnLabel(table.getColumnNames().get(columnIndex));
    }


    @Override
    public String getColumnName(int columnIndex) {
        return table.getColumnNames().get(columnIndex);
    }

    public EyeType getColumnType(int col) {
        return table.columnTypes.get(col);
    }

    public EyeType getColumnType(String col) {
        // Unlike the int overload, an unknown name (-1 from findColumn) becomes an
        // IllegalStateException.
        int index = findColumn(col);
        if (index != -1)
            return table.columnTypes.get(index);
        throw new IllegalStateException("Could not find column " + col);
    }

    /**
     * Width is in characters. String columns use their longest non-null value, the list and date
     * types use fixed widths, and other types start at 0. The result is then raised to 110% of the
     * header length and capped at 80. Example: header "Ticker" with values of up to 4 chars gives
     * (int) max(4, 6.6) = 6.
     */
    public int getColumnWidth(String columnName) {
        EyeType type = getColumnType(columnName);
        int column = getColumnIndex(columnName);
        int max       = 0;
        switch (type) {
            case String:
                for (int i = 0; i < getRowCount(); i++) {
                    String val = (String) getValueAt(i, column);
                    if (val != null)
                        max = Math.max(max, val.length());
                }
                break;

            case StringList:
                max = 160;
                break;

            case Date:
                max = "00/00/0000".length();
                break;

            case DateList:
                max = 60;
                break;
        }
        max = (int) Math.max(max, columnName.length() * 1.10);
        max = Math.min(max, 200);
        max = Math.min(max, 80);
        return max;
    }

    public final double getDoubleAt(int row, int col) {
        return ((Number)getValueAt(row, col)).doubleValue();
    }

    public Pair<Double, Double> getRange(Object col) {
        // Null and NaN cells are skipped, and null is returned when nothing usable remains. A flat
        // column is widened by 2 on each side so a chart axis has height; all values 5.0 give
        // (3.0, 7.0).
        int column = table.findColumn(col);
        int rowCount = getRowCount();
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        boolean found = false;
        for (int row = 0; row < rowCount; row++) {
            Number v = (Number) getValueAt(row, column);
            if (v != null) {
                double d = v.doubleValue();
                if (!Double.isNaN(d)) {
                    found = true;
                    max = Math.max(max, d);
                    min = Math.min(min, d);
                }
            }
        }
        if (!found) return null;
        if (min == max) {
            min -= 2;
            max += 2;
        }
        return new Pair<Double, Double>(min, max);
    }

    @Override
    public int getRowCount() {
        // With no table the model reports zero rows, so a view can be bound before data arrives.
        if (table == null) {
            return 0;
        }
        return table.getRowCount();
    }

    public EyeTable getTable() {
        return table;
    }

    @Override
    public String getToolTipText(int row) {
        // The argument is used as an index into the column names.
        return table.getColumnNames().get(row);
    }



    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range reads always yield null. A warning is logged only when lastUpdate is 0;
        // within 3000 ms of a setTableData, or later, nothing is logged.
        try {
            return table.getValueAt(rowIndex, columnIndex);
        } catch (IndexOutOfBoundsException e) {
            if (lastUpdate > 0) {
                long elap = System.currentTimeMillis() - lastUpdate;
                if (elap < 3000)
                    return null;
            } else
                Log.warning("While accessing " + table + " at :" + rowIndex + ", " + columnIndex, e);
            return null;
        }
    }

    public final Object getValueAt(int i, String colliquity) {
        return getValueAt(i, table.findColumn(colliquity));
    }

    public final Object getValueById(int id, int col) {
        // Looks the row up by id and then indexes the row array directly.
        Object[] row = table.getRowById(id);
        return row[col];
    }

    public final Object getValueById(int id, String colliquity) {
        int col = table.findColumn(colliquity);
        return getValueById(id, col);
    }

    public boolean isScaled(int col) {
        return table.getZoom(col);
    }


    public void refreshData() {
        // The hook runs first so subclass state derived from the table is ready before listeners
        // repaint.
        onSetTableData();
        fireTableDataChanged();
    }

    public void removeById(Object id, boolean fireEvent) {
        table.removeRowById(id, fireEvent);
    }

    public void setTableData(EyeTable data) {
        // The timestamp is taken before the swap, so reads racing with it fall inside the quiet
        // window.
        lastUpdate = System.currentTimeMillis();
        this.table = data;
        // Checked only when assertions are enabled.
        assert data.getColumnNames().size() > 0;
        // init must run before refreshData, because the refresh hook and listeners read the table.
        table.init();
        refreshData();
    }

    public String toPrettyRow(int row, boolean columns) {
        // Each cell is padded to 30 characters, with an optional header line of column names.
        StringBuilder sbThis = new StringBuilder();
        if (columns) {
            sbThis.append(StringUtil.columns(30, table.getColumnNames()));
            sbThis.append("\n");
        }
        for (int col = 0; col < getColumnCount(); col++) {
            sbThis.append(StringUtil.columns(30, formatValueAt(row, col)));
        }
        return sbThis.toString();
    }

    @Override
    public String toPrettyString() {
        StringBuilder sb = new StringBuilder();
        toPrettyString("\n", sb);
        return sb.toString();
    }

    @Override
    public void toPrettyString(String sep, StringBuilder sb) {
        int w = 30;
        if (table == null) {
            sb.append(sep + " No table");
            return;
        }
        // The table is initialised before its column names are printed.
        table.init();
        sb.append(sep).append(StringUtil.columns(w, table.getColumnNames()));
        int count = 0;
        int rowCount = getRowCount();
        int columnCount = getColumnCount();
        for (int h = 0; h < rowCount; h++) {
            sb.append(sep);
            // count is incremented before the test, so rows 0 to 10 are printed. With 20 rows, the
            // twelfth pass prints "8 left ...".
            if (count++ > 10) {
                sb.append((rowCount - count) + " left ...");
                return;
            }
            for (int i = 0; i < columnCount; i++) {
                sb.append(StringUtil.pad(formatValueAt(h, i), w));
            }
        }
    }

    public void update(int row, String col, Object newval) {
        updateRow(getTable().getRow(row), col, newval);
    }

    public void updateById(Object id, String col, Object newval) {
        Object[] row = table.getRowById(id);
        updateRow(row, col, newval);
    }

    public void updateRow(Object[] row, String col, Object newval) {
        // The value is assigned into the given array in place, so each single-cell update fires a
        // full data-changed event. The type check runs only with assertions enabled.
        int column = findColumn(col);
        assert table.typeCheck(newval, column);
        row[column] = newval;
        refreshData();
    }

    /**
     * Subclass hook, called on every refreshData and therefore on every setTableData and update.
     */
    protected void onSetTableData() {
    }


}
