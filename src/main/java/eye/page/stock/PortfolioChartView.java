/*
 * Backtest chart view that leaves its lower panel empty.
 */
package eye.page.stock;

public class PortfolioChartView extends BackChartView {

	@Override
	protected void createLowerPanel() {
		// not needed
	}

}
