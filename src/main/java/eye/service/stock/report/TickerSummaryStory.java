package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.Mean;

/**
 * Sums up the positions of a run: how many there were, how often they won, their average return
 * and holding time, and how many were opened per year of the run's time table.
 */
public class TickerSummaryStory extends TickerTableStory {

    /** the run the positions belong to */
    private final TimeTableModel time;

    /**
     * Supplies the first and last dates for the positions per year.
     */
    public TickerSummaryStory(TimeTableModel time) {
        this.time = time;
    }

    /**
     * Adds the summary rows of the positions to results: the label and the value in its first two
     * columns, the other columns left empty.
     */
    public void appendReport(EyeTableModel positions, EyeTable results) {
        // Loads the positions before createRows reads table and scores.
        setData(positions, null);
        for (Object[] row : createRows()) {
            // Rows take the width of results, which must have at least two columns. Only the label
            // and value cells are filled.
            Object[] data = new Object[results.getColumnCount()];
            data[0] = row[0];
            data[1] = row[1];
            results.addRow(data);
        }
    }

    @Override
    protected void emitReport() {
        // Two columns, matching the two cells each summary row has.
        result.addColumnNames("Positions", "");
        for (Object[] row : createRows()) {
            result.addRow(row);
        }
    }

    /** the positions' returns are in their score column */
    @Override
    protected int getDefaultColumn() {
        return table.findColumn("score");
    }

    private List<Object[]> createRows() {
        List<Object[]> rows = new ArrayList<>();
        // Every score is one position.
        int count = scores.length;
        rows.add(new Object[] { "<b>Positions</b>", EyeType.Integer.format(Integer.valueOf(count)) });

        int winners = 0;
        for (double score : scores) {
            // A zero return is not a winner.
            if (score > 0) {
                winners++;
            }
        }
        // NaN without positions
        double winning = (double) winners / count * 100;
        rows.add(new Object[] { "<b title='positions with a positive return'>% Winners</b>",
            EyeType.Percent.format(Double.valueOf(winning)) });
        // Mean of an empty array is NaN.
        rows.add(new Object[] { "<b>Average Return</b> per position",
            EyeType.Percent.format(Double.valueOf(new Mean().evaluate(scores))) });

        // The row is left out when the positions carry no Trading_Days column.
        if (table.containsColumn("Trading_Days")) {
            double days = new Mean().evaluate(table.createDoubleColumn("Trading_Days"));
            rows.add(new Object[] { "<b>Average Days Held</b>", EyeType.Float.format(Double.valueOf(days)) });
        }

        // getFirstDate and getLastDate are in milliseconds.
        double years = DateUtil.numYears(new Date(time.getFirstDate()), new Date(time.getLastDate()));
        // A zero or negative span gives no row instead of dividing by it. 30 positions over 2.5
        // years show 12.
        if (years > 0) {
            rows.add(new Object[] { "<b title='positions opened per year of the run'>Positions per Year</b>",
                EyeType.Float.format(Double.valueOf(count / years)) });
        }
        return rows;
    }
}
