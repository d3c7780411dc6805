/*
 * Builds a table of summary statistics over the monthly returns in scores, set against
 * benchmarkScores and any variable columns in varScores. emitReport writes rows in a fixed order:
 * average, median and standard deviation, CVaR, beta, Sharpe ratio with a risk-free row, and the
 * share of months beating the benchmark. Each row holds a label, the strategy value, a benchmark
 * value or null, then one value per variable column. The inherited arrays must already be filled
 * and aligned month by month, as report(MonthlyStory) does by copying another story's data.
 */
package eye.service.stock.report;

import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.collection.ArrayUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.List;

/** summarize higher level stats for monthly returns like percent beat, beta, sharp */
public class SummaryMonthlyStory extends MonthlyStory {

    /**
     * NaN means not computed yet; getPercentBeat fills it on first call, and later calls return
     * the cached value.
     */
    private double percentBeat = Double.NaN;

    /**
     * The benchmark cell of this row is left null, so only the strategy and variable columns carry
     * a beta.
     */
    public double emitBeta() {
        double beta = beta();
        List<Object> row = ListUtil.create("<b title='beta of monthly returns'>Monthly Beta</b>", beta, null);
        if (hasVars()) {
            for (double[] ds : varScores) {
                // Beta pairs values by index, so each variable column must have one entry per
                // benchmark month.
                assert ds.length == benchmarkScores.length:
                    ds.length + " should have been " + benchmarkScores.length + " for:\n" + ArrayUtil.toString(ds);
                row.add(beta(ds));
            }
        }
        result.addRow(row);
        return beta;
    }

    public void emitCVar() {
        // cvar returns an array, and index 1 is the entry this report shows as the 5% CVaR.
        double cvar1 = cvar(scores)[1];
        assert benchmarkScores != null;// else need ot calc report.
        double cvar1b = cvar(benchmarkScores)[1];
        String label = "<b title='conditional value at risk'>Monthly CVaR 5%</b>";
        List<Object> row = new ArrayList<Object>();
        row.add(label);
        // Strategy and benchmark cells are formatted percent strings, while the variable cells
        // below are added as raw doubles.
        row.add(EyeType.Percent.format(Double.valueOf(cvar1)));
        row.add(EyeType.Percent.format(Double.valueOf(cvar1b)));
        if (hasVars()) {
            for (double[] ds : this.varScores) {
                assert ds.length == scores.length:
                    ds.length + " should have been " + scores.length;
                row.add(cvar(ds)[1]);
            }
        }
        result.addRow(row);
    }

    public double getBeta() {
        return beta();
    }

    public double getCvar() {
        return cvar(scores)[1];
    }

    public double getPercentBeat() {
        if (Double.isNaN(percentBeat)) {
            percentBeat = calcPercentBeat(scores);    
        }
        return percentBeat;
    }

    protected double beta() {
        return beta(scores);
    }
    
    /** beta of the given returns against the benchmark */
    protected double beta(double [] d) {
        return TimeSeriesUtil.beta(d, benchmarkScores);
    }

    @Override
    protected boolean checkForVars() {
        return true;
    }

    protected double[] cvar(double[] d) {
        return TimeSeriesUtil.cvar(d);
    }

    @Override
    protected void emitReport() {
        // Rows appear in the order of these calls, so reordering them reorders the rendered table.
        result.addColumnNames("Monthly", "Returns");
        emitBenchmarkColumn();
        emitSummary();  // average, median, stdDev
        emitCVar();
        emitBeta();
        emitSharp();
        // As with beta, the benchmark cell is null because the benchmark is not compared with
        // itself here.
        List<Object> row = ListUtil.create("<span title='percentage of months where performance is better than benchmark'> <b>% Outperforms</b></span>", 
            EyeType.Percent.format(Double.valueOf(getPercentBeat())), null);
        if (hasVars()) {
            for (double[] ds : varScores) {
                row.add(percent(calcPercentBeat(ds)));
            }
        }
        result.addRow(row);
    }

    /** calculate how often the scores exceed the benchmark scores */
    private double calcPercentBeat(double[] d) {
        // Values are compared by index, so both arrays must cover the same months.
        assert d.length == benchmarkScores.length :
            "Scores and Benchmark should have same number of elements";
        assert d.length == endDates.size() : "Should have as many dates as scores";

        double beat = 0;
        int size = d.length;
        for (int i = 0; i < size; i++) {
            // Only strictly higher months count; a tie counts as not beating the benchmark.
            if (d[i] > benchmarkScores[i]) {
                beat++;
            }
        }
        // beat is a double, so the division is not truncated; with 7 wins in 12 months this gives
        // 7 / 12 * 100 = 58.33. An empty array gives 0 / 0, which is NaN.
        beat = beat / size * 100;
        return beat;
    }

    /** Sharpe ratio of the given column, NaN when its deviation is too small. */
    private double calcSharp(double riskFreeMean, int idx) {
        // Index 0 is the strategy, 1 the benchmark and 2 onward the variable columns, matching the
        // calls in emitSharp. A deviation under 0.001 returns NaN instead of a huge ratio.
        double std = stdDevs.get(idx);
        if (std < 0.001) {
            return Double.NaN;
        }
        else {
            // For example an average of 1.2, a risk-free mean of 0.2 and a deviation of 4 give
            // (1.2 - 0.2) / 4 = 0.25.
            double sharp = (avgs.get(idx) - riskFreeMean) / std;
            return sharp;
        }
    }

    private void emitSharp() {
        // The monthly rate comes back as a growth factor, taken to a percent as the scores are.
        // For example 1.002 becomes 0.2.
        double riskFree = FinanceUtil.convertGeoToPercent(FinanceUtil.calcAvgRiskFreeRateMonthly(startRange, endRange));
        List<Object> row = ListUtil.create("<b title='Sharpe ratio'>Monthly Sharpe Ratio</b>", percent(calcSharp(riskFree, 0)),
                percent(calcSharp(riskFree, 1)));
        
        if (hasVars()) {
            for (int i=0;i<varCols.size(); i++) {
                row.add(percent(calcSharp(riskFree, 2+i)));
            }
        }
        result.addRow(row);
        // The risk-free rate gets its own row, rounded to three decimals with a percent sign, and
        // the other cells are left empty.
        result.addRowWithNulls("<span title='Avg Monthly return of 1 Year Treasury'><b>Monthly Risk Free</b>",
                NumberUtil.formatDecimal(Double.valueOf(riskFree), 3) + "%");
    }

}
