/*
 * Fills result with one row per quantile: the quantile's label, that percentile of the monthly
 * scores and, only when a benchmark column exists (benchmarkCol above -1), the same percentile of
 * the benchmark scores.
 */
package eye.service.stock.report;

import eye.transfer.EyeType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/** Percentiles of the monthly returns, next to those of the benchmark. */
public class PercentileMonthlyStory extends MonthlyStory {

    @Override
    protected void emitReport() {
        result.addColumnNames("Percentile", "Monthly Returns");
        if (benchmarkCol > -1) {
            result.addColumnNames(table.getColumnLabel(benchmarkCol));
        }
        Percentile perc = new Percentile();
        perc.setData(scores);
        Percentile benchPerc = new Percentile();
        // Without a benchmark column this estimator stays empty, and the check below keeps it from
        // being evaluated.
        if (benchmarkCol > -1) {
            benchPerc.setData(benchmarkScores);
        }
        // the same quantiles as emitPercentiles, in percent
        for (double p : new double[] { 1, 2.5, 5, 10, 25, 50, 75, 90, 95, 97.5, 99 }) {
            List<Object> row = new ArrayList<>();
            row.add(EyeType.Percent.format(Double.valueOf(p)));
            // Percentile takes its quantile on a 0–100 scale, so p of 50 gives the median.
            perc.setQuantile(p);
            row.add(percent(perc.evaluate()));
            if (benchmarkCol > -1) {
                benchPerc.setQuantile(p);
                row.add(percent(benchPerc.evaluate()));
            }
            result.addRow(row);
        }
    }
}
