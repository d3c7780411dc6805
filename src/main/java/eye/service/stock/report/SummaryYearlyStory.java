package eye.service.stock.report;

import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Given the report for a position or portfolio, creates a yearly summary.
 * 
 * Not in the sense of always showing yearly returns but simulate what the
 * return showed be if someone sampled their portfolio on a yearly basis.
 */
public class SummaryYearlyStory extends YearlyStory {

    @Override
    protected boolean checkForVars() {
        return true;
    }

    @Override
    protected void emitReport() {
        init();
        // With no yearly scores nothing is emitted, not even headers.
        if (scores.length == 0) {
            return;
        }
        result.addColumnNames("Year", "Returns");
        // Header order must match the cell order in emitRowWithRiskFree: returns, benchmark, vars,
        // risk free.
        result.addColumnNames(table.getColumnLabel(benchmarkCol));
        if (hasVars()) {
            emitVarHeaders();
        }
        result.addColumnNames("Risk Free");
        for (int i = 0; i < startDates.size(); i++) {
            emitRowWithRiskFree(i);
        }
        emitSummary();
    }

    protected void emitRowWithRiskFree(int i) {
        double score =scores[i];
        Date s = startDates.get(i);
        Date e = endDates.get(i);
        double benchScore = benchmarkScores[i];
        String label = DateUtil.formatYearRange(s,e);
        // Risk free interest over the same year window as the score, in percent.
        double rf = TableReportService.calcRiskFreeInterest(s, e);
        List<Object> row = new ArrayList<Object>();
        row.add(label);
        row.add(percent(score, true));
        row.add(percent(benchScore, true));
        emitVarValuesFor(row, i, true);
        row.add(percent(rf, false));
        result.addRow(row);
    }

    protected String toPrettyScore() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nSize:"+scores.length);
        sb.append(" Range:" + DateUtil.format(startRange, endRange));
        for (int i = 0; i < scores.length; i++) {
            sb.append("\n" + DateUtil.format(startDates.get(i), endDates.get(i)) + ":" + scores[i]);
        }
        return sb.toString();
    }
    
}
