package eye.swing.strack;

import eye.page.stock.TradingModelPage;
import eye.service.ServiceEnv;

/**
 * Editor of a trading model: the buy and sell rules, tried out on one security whose results
 * chart shows how the model trades it. Registered for TradingModelPage.
 */
public class TradingModelView extends StrackView<TradingModelPage> {

	/** a loaded model's first update, as FilterView sends it (a stock pick's summary view sends its own) */
	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		try {
			// Any Throwable of the first update is reported, not thrown, so rendering the page
			// still completes.
			vodel.doFirstUpdate(null);
		} catch (Throwable ex) {
			ServiceEnv.report(ex);
		}
	}

}
