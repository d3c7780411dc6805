package eye.swing.treemap;

import eye.page.stock.BackMapVodel;
import eye.swing.pick.TickerMapPopup;
import eye.swing.widget.MigPanel;

/**
 * Map of the positions a backtest held, coloured by their return. It shows only the positions
 * held during the dates the backtest chart shows, so it follows the chart's date range.
 */
public class BackMapView extends TickerMapView<BackMapVodel> {

	@Override
	public void display() {
		super.display();
		// The handler may run after the map closed, hence the live check; data reloads only when
		// the range moved the map's dates.
		vodel.master.chart.range.addValueChangeHandler(event -> {
			if (vodel != null && vodel.isLive() && vodel.checkForTimeAdjust()) {
				vodel.refreshData();
			}
		});
	}

	@Override
	protected ResultPopup createPopup() {
		return new TickerMapPopup<BackMapView>(this) {
			@Override
			public boolean run() {
				// A double click always opens the stock pick.
				return true;
			}

			@Override
			protected void addButtons(MigPanel buttons) {
				createViewGraphButton(buttons);
			}
		};
	}

}
