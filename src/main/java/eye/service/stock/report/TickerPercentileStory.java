/*
 * Summarizes per-position results at eleven fixed percentiles, from 1 to 99. Each row gives the
 * returns percentile from the position scores loaded in init, the holding-days percentile from
 * Trading_Days, and the MarketCap percentile when the table has that column. One Percentile object
 * per column is loaded once and reused for every quantile.
 */
package eye.service.stock.report;

import eye.swing.Styles;
import eye.transfer.EyeType;
import eye.util.collection.ListUtil;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/** Summarize overall position statistics for quartiles */
public class TickerPercentileStory extends TickerTableStory {

    /**
     * Changes the quantile on the shared Percentile before evaluating it, so each call depends
     * only on p and the data already set.
     */
    protected String emit(Percentile perc, double p) {
        perc.setQuantile(p);
        return EyeType.Percent.format(perc.evaluate());
    }
    
    @Override
    protected void emitReport() {
        // init must run first, since it fills scores from the "score" column that pScore reads.
        init();
        result.addColumnNames("Percentile", "Returns", "Days Held");
        result.setLabel(1, "Returns <br>" + Styles.Fonts.emitHtml(10, "per position"));
        // The MarketCap column and its cells appear only when the source table has that column.
        boolean marketCap = table.containsColumn("MarketCap");
        if (marketCap) {
            result.addColumnNames("MarketCap");
        }
        
        Percentile pScore = new Percentile();
        pScore.setData(scores);
        
        Percentile pTradingDays = new Percentile();
        pTradingDays.setData(table.createDoubleColumn("Trading_Days"));
        
        Percentile pMarketCap = new Percentile();
        if (marketCap) {
            pMarketCap.setData(table.createDoubleColumn("MarketCap"));
        }
        
        // Quantiles are on a 0 to 100 scale, so 50 gives the median of each column.
        for (double p : new double[] { 1, 2.5, 5, 10, 25, 50, 75, 90, 95, 97.5, 99 }) {
            String score = emit(pScore, p);
            pTradingDays.setQuantile(p);
            String day = EyeType.Integer.format(pTradingDays.evaluate());
            List<Object> row = ListUtil.create(EyeType.Percent.format(Double.valueOf(p)), score, day);
            if (marketCap) {
                pMarketCap.setQuantile(p);
                String mcap = EyeType.Integer.format(Double.valueOf(pMarketCap.evaluate()));
                row.add(mcap);
            }
            result.addRow(row);
        }
    }
}
