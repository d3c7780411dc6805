package eye.service.stock.report;

import eye.service.stock.TickerService;

/**
 * base class for problems involving summarizing scores for multiple tickers. Will get sink position or trading days
 * or whatever is needed along with the return scores.
 */
public abstract class TickerTableStory extends TableStory {

    TickerService.Ticker[] tickers;

    @Override
    protected void init() {
        TickerService ts = TickerService.get();
        // Scores come from the score column, not from the one chosen in calcDataColumn.
        scores = table.createDoubleColumn("score");
        tickers = new TickerService.Ticker[scores.length];
        // create an array so we can look up a ticker u nto anytime to grab stats in any order
        for (int i = 0; i < tickers.length; i++) {
            // Column 0 must hold the ticker id as a String, row for row with scores.
            String val = (String) table.getValueAt(i, 0);
            tickers[i] = ts.getTickerById(val);
        }
    }
}
