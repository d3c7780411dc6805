package eye.service.stock;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

/**
 * Backtests that run on the server in the background. Their task table has a row per task: the
 * status (column 0), the label (column 1), when it started and, for a failed one, the error.
 */
public abstract class BacktestService extends EyeService {

    /** The state of a background backtest. */
    public enum Status {
        /** queued, not started */
        waiting,
        /** being computed */
        running,
        /** finished; the result can be loaded */
        ready,
        /** failed */
        error;

        /** the status of a row of the task table */
        public static Status getValue(EyeTable table, int row) {
            // Column 0 must hold a constant's exact name. valueOf throws IllegalArgumentException
            // for any other name and NullPointerException for null.
            return valueOf((String) table.getValueAt(row, 0));
        }

        /** finished, well or not: nothing more will happen to the task */
        public boolean isAvailable() {
            return this == ready || this == error;
        }
    }

    /** An empty task table. */
    public EyeTable createBacktestTable() {
        // Column order matters: getValue reads the status from column 0 and getError reads the
        // label from column 1.
        EyeTable table = new EyeTable(EyeConstants.BACKTEST_TABLE_NAME);
        table.addColumn("status", EyeType.String);
        table.addColumn("label", EyeType.String);
        table.addColumn("date-started", EyeType.DateTime);
        table.addColumn("error", EyeType.String);
        return table;
    }

    /** The error of the task with this label, or a note that the table holds none. */
    public String getError(EyeTable table, String label) {
        for (int row = 0; row < table.getRowCount(); row++) {
            // label must not be null. The first row with that label wins.
            if (label.equals(table.getValueAt(row, 1))) {
                // A table not made by createBacktestTable may lack the error column, so it is
                // checked first.
                if (table.containsColumn("error") && table.getValueAt(row, "error") != null) {
                    return (String) table.getValueAt(row, "error");
                }
                return "The server gave no details.";
            }
        }
        return "The task is no longer listed.";
    }
}
