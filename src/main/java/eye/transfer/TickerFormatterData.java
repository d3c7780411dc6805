package eye.transfer;

import eye.service.stock.TickerService;

/**
 * What a ticker formatter needs to show a ticker id as its symbol and company.
 */
public class TickerFormatterData {

	public final TickerService tickerService;

	/**
	 * Only stores the service; nothing is looked up when this is built.
	 */
	public TickerFormatterData(TickerService tickerService) {
		this.tickerService = tickerService;
	}
}
