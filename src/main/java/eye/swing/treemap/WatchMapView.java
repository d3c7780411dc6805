package eye.swing.treemap;

import eye.page.stock.WatchMapVodel;
import eye.swing.pick.WatchMapPopup;

/**
 * Map of the securities a watchlist watches, coloured by return, whose popups offer the trades
 * the watchlist signals.
 */
public class WatchMapView extends TickerMapView<WatchMapVodel> {

	/** takes the selected security off the map at once, before the server confirms its removal */
	public void removeSelected() {
		String tickerId = vodel.getSelectedTickerId();
		if (tickerId == null) {
			return;
		}
		if (popup != null) {
			popup.hide();
		}
		vodel.setValue(null, false);
		// removeById needs the table's row map, which a lookup by id builds
		if (vodel.getSource().getTable().getRowById(tickerId) == null) {
			return;
		}
		vodel.getSource().removeById(tickerId, false);
		vodel.refreshData();
	}

	@Override
	protected ResultPopup createPopup() {
		return new WatchMapPopup(this);
	}

}
