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
		// With nothing selected nothing is removed.
		if (tickerId == null) {
			return;
		}
		// Read before the selection is cleared below, which would lose it.
		Object rowId = vodel.getSelectedId();
		if (popup != null) {
			// The popup is about the security being removed, so it goes too.
			popup.hide();
		}
		vodel.setValue(null, false);
		vodel.getSource().removeById(rowId, false);
		vodel.refreshData();
	}

	@Override
	protected ResultPopup createPopup() {
		return new WatchMapPopup(this);
	}

}
