/*
 * Shows backtest results as a ticker map and hides pools whose date span lies outside the backtest
 * chart's range. The constructor attaches a row filter to the source. Before each data update, the
 * chart's begin and end dates are copied into the filter, and the filter is reapplied only when
 * they changed.
 */
package eye.page.stock;

import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.Date;

public class BackMapVodel extends TickerMapVodel {

    public final BackMapFilter rowFilter = new BackMapFilter();

    public final BacktestVodel master;

    public BackMapVodel(String prefix, BacktestVodel master) {
        super(prefix, "backBadScore", "backGoodScore");
        this.master = master;
        getSource().setRowFilter(rowFilter);
    }

    /** Should we show ONLY pools EXTANT during time period. */
    public boolean checkForTimeAdjust() {
        TimeChartVodel chart = master.chart;
        // Without a begin date or a loaded table there is nothing to compare, so the filter is
        // left as is.
        if (chart.range.getBeginDate() == null || getSource().getTable() == null) {
            return false;
        }
        Date begin = chart.range.getBeginDate();
        Date end = chart.range.getEndDate();

        // Compares millisecond values; the filter is reapplied and true returned only when either
        // bound changed.
        if (rowFilter.begin != begin.getTime()
                || rowFilter.end != end.getTime()) {
            rowFilter.begin = begin.getTime();
            rowFilter.end = end.getTime();
            getSource().applyFilter();
            return true;
        }
        return false;
    }

    @Override
    public void configureNames() {
        // Replaces the base naming and marks only these four settings as local.
        sortBy.setLocal(true);
        sortByMax.setLocal(true);
        sizeCol.setLocal(true);
        sortByList.setLocal(true);
    }

    @Override
    public boolean isPrimary() {
        return false;
    }

    @Override
    public void updateData() {
        checkForTimeAdjust();
        super.updateData();
    }

    public final class BackMapFilter extends RowFilterTable.RowFilter {

        public long begin, end;
        public int beginCol, endCol;

        @Override
        public void init(EyeTable table) {
            super.init(table);
            // Column indexes are looked up on each init; the rows must hold Long values in
            // "Start_Date" and "End_Date".
            beginCol = BackMapVodel.this.getSource().findColumn("Start_Date");
            endCol = BackMapVodel.this.getSource().findColumn("End_Date");
        }

        @Override
        public boolean isValueFiltered(Object[] row) {
            if (begin == 0) {
                // no range set yet
                return false;
            }
            // A row is hidden when it starts after the range ends or ends before it begins. For
            // example, a range of 100..200 hides spans 210..300 and 20..90 but keeps 50..150.
            if ((Long) row[beginCol] > end) {
                return true;
            }
            if ((Long) row[endCol] < begin) {
                return true;
            }
            return false;
        }
    }

}
