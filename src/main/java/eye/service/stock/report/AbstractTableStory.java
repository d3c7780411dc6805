package eye.service.stock.report;

import eye.transfer.EyeTable;

/** A story tells about some data as a table: emitReport fills result. */
public abstract class AbstractTableStory {

    /** the table the story emits */
    protected EyeTable result = new EyeTable();

    /**
     * Adds the column names to result first, then its rows.
     */
    protected abstract void emitReport();
}
