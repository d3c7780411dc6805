package eye.service.stock;

import eye.transfer.EyeTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A table with a row per ticker entry: column TickerId holds the ticker id. A ticker can appear in
 * several rows, for example once per watchlist.
 */
public class TickerTable extends EyeTable {

    /** the rows of the ticker, in table order */
    public List<Object[]> getByTicker(String tickerId) {
        // The column is looked up on every call.
        int col = findColumn("TickerId");
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : getRows()) {
            // tickerId must not be null. Rows with a null ticker cell never match.
            if (tickerId.equals(row[col])) {
                found.add(row);
            }
        }
        return found;
    }

    /** the row whose row id (column TickerService.ROW_ID) is the id, or null */
    public Object[] getByRowId(Object id) {
        // The first matching row wins, and id must not be null.
        int col = findColumn(TickerService.ROW_ID);
        for (Object[] row : getRows()) {
            if (id.equals(row[col])) {
                return row;
            }
        }
        return null;
    }

    /** removes the row whose row id (column TickerService.ROW_ID) is the id */
    @Override
    public void removeRowById(Object id, boolean required) {
        // With required false, a missing row is silently ignored.
        Object[] row = getByRowId(id);
        if (row != null) {
            // indexOf matches arrays by identity, so this is the row found
            removeRow(getRows().indexOf(row));
        } else if (required) {
            throw new IllegalStateException("Cannot find row " + id);
        }
    }
}
