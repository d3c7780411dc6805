package eye.service.stock.report;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** shared logic for timeframes 
 * This is all monthly code that assumes a monthly investment strategy */
public abstract class MonthlyStory extends TimeTableStory {

    /**
     * Takes over the data already computed by the given story before reporting on its table, so
     * the shared month windows and scores are not recomputed.
     */
    public EyeTable report(MonthlyStory base) {
        copy(base);
        return super.report(base.table);
    }
    
    @Override
    protected double adjustToAnnual(double v) {
        // Scores here are monthly, so annualising goes through the monthly-to-annual rate
        // conversion.
        return FinanceUtil.monthlyToAnnualRate(v);
    }

    protected void emitMonthRange(int i) {
        String date = DateUtil.monthFormat.format(startDates.get(i));
        String val = EyeType.Percent.format(scores[i]);
        // Without a benchmark column the row holds only the date and the score; otherwise the
        // benchmark and any var columns follow, in that order.
        if (benchmarkCol == -1) {
            result.addRow(date, val);
        }
        else {
            List<Object> row = new ArrayList();
            row.add(date);
            row.add(val);
            row.add(percent(benchmarkScores[i]));
            emitVarValuesFor(row, i, false);
            result.addRow(row);
        }
    }

    /** Starts with the month ending at the end of the range. */
    @Override
    protected void timeFrameInit() {
        // Copies the end date so moving the window never changes endRange itself.
        curEnd = new Date(endRange.getTime());
        curEnd = DateUtil.gotoEndOfMonth(curEnd);
        // The first window covers the last month of the range: it starts at the end of the month
        // before.
        curStart = DateUtil.addMonths(curEnd, -1);
        curStart = DateUtil.toEndOfMonth(curStart);
    }

    @Override
    protected void timeFrameUpdate() {
        // step back one month. Requires care because can end up wit hf eb 31 if next year isnt leap.
        curEnd = DateUtil.addMonths(curEnd, -1);
        // Both ends step back together so every window stays exactly one month long.
        curStart = DateUtil.addMonths(curStart, -1);
        // be pedantic, always force it to the end of month.
        curStart = DateUtil.toEndOfMonth(curStart);
        // Forcing to month end keeps a short month from pulling later windows off the last day.
        curEnd = DateUtil.toEndOfMonth(curEnd);
    }

}
