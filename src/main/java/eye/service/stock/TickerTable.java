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
        int col = findColumn("TickerId");
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : getRows()) {
            if (tickerId.equals(row[col])) {
                found.add(row);
            }
        }
        return found;
    }

    /** removes the row whose row id (column TickerService.ROW_ID) is the id */
    @Override
    public void removeRowById(Object id, boolean required) {
        int col = findColumn(TickerService.ROW_ID);
        List<Object[]> rows = getRows();
        for (int row = 0; row < rows.size(); row++) {
            if (id.equals(rows.get(row)[col])) {
                removeRow(row);
                return;
            }
        }
        if (required) {
            throw new IllegalStateException("Cannot find row " + id);
        }
    }
}
