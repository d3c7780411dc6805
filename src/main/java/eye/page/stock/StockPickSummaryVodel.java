package eye.page.stock;

import eye.service.stock.TickerService;
import eye.transfer.EyeData;
import eye.vodel.page.Env;

/**
 * Summary of a stock pick: the security, the trading model it is traded with and the choices
 * applied to the model's choice terms.
 */
public class StockPickSummaryVodel extends StrackSummaryVodel {

	/** the pick page's trading model, shown and chosen in the summary */
	public final RefVodel tradingRef;

	public StockPickSummaryVodel(String theName) {
		super(theName);
		// made while its page creates its vodels, so the page is the current one
		tradingRef = ((StockPickPage) Env.getPage()).tradingModel;
		// StockPickSummaryView renders the security as a StockPickSecView
		sec.setType("StockPickSec");
	}

	/** keeps the choices applied to the strategy, so they are saved with the pick */
	public void applyChoices(EyeData data) {
		choices.setValue(data, true);
	}

	/** shows the page's ticker, given as a ticker id or a symbol */
	public void updateFromPage() {
		StockPickPage page = (StockPickPage) getParent();
		String ticker = page.getTicker();
		if (ticker != null) {
			// When isTicker holds, the text is looked up by name only; otherwise it is tried as an
			// id first, then as a name.
			TickerService.Ticker found = TickerService.get().isTicker(ticker) ? null : TickerService.get().getTickerById(ticker);
			if (found == null) {
				found = TickerService.get().getTickerByName(ticker);
			}
			// An unknown ticker leaves the shown security as it was, and update still runs.
			if (found != null) {
				sec.setValue(found, false);
			}
		}
		update();
	}

}
