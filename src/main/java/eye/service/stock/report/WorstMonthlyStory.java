package eye.service.stock.report;

/** The months with the lowest returns, worst first. */
public class WorstMonthlyStory extends MonthlyStory {

    /** how many months are listed */
    private static final int MONTHS = 5;

    @Override
    protected void emitReport() {
        result.addColumnNames("Month", "Returns");
        emitBenchmarkColumn();
        double[] sorted = getSortedScores();
        // each sorted score is mapped back to its month; matched slots are used up, so equal
        // scores map to different months
        double[] histogram = scores.clone();
        // The lowest scores come first. With 3 months, only 3 rows.
        for (int i = 0; i < Math.min(MONTHS, sorted.length); i++) {
            emitMonthRange(getTimedIndex(sorted[i], histogram));
        }
    }
}
