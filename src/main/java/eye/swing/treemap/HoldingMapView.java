package eye.swing.treemap;

import eye.service.stock.PositionService;
import eye.swing.LazyAction;
import eye.swing.pick.WatchMapPopup;
import eye.swing.widget.MigPanel;

/**
 * The home page's map: the signals of all the account's watchlists, of which only those calling
 * for a trade show, plus every security the account holds, once its positions are known.
 */
public class HoldingMapView extends WatchMapView {

	@Override
	public void display() {
		super.display();
		// Runs once the account's positions are known, which may be long after the map was shown.
		PositionService.get().addPending(new Runnable() {
			@Override
			public void run() {
				new LazyAction() {
					@Override
					public void run() {
						// a table loaded before the positions were known shows their rows and gets
						// their prices now
						if (vodel != null && vodel.isLive() && vodel.getTable() != null) {
							// Filter, process, then refresh, so the refresh shows the held rows
							// with their prices.
							vodel.getSource().applyFilter();
							PositionService.get().process(vodel.getSource().getTickerTable());
							vodel.refreshData();
						}
					}
				};
			}
		});
	}

	/**
	 * Each of the home map's rows carries the watchlist it comes from, so the popup's signals go to
	 * the clicked row's watchlist, read when the popup opens (Never Buy clears the selection first).
	 */
	@Override
	protected ResultPopup createPopup() {
		return new WatchMapPopup(this) {
			private Long watchlistId;
			private String watchlistLabel;

			@Override
			protected void addButtons(MigPanel children) {
				// Read each time the popup builds its buttons, so it follows the row just clicked.
				// Any Number is taken as a long; a row without a watchlist gives null.
				Number id = (Number) vodel.getSelectedColumn("Watchlist");
				watchlistId = id == null ? null : id.longValue();
				watchlistLabel = (String) vodel.getSelectedColumn("Watchlist_Label");
				super.addButtons(children);
			}

			@Override
			protected Long getWatchlistId() {
				// The id captured when the popup opened, not the current selection.
				return watchlistId;
			}

			@Override
			protected String getWatchlistLabel() {
				return watchlistLabel;
			}
		};
	}

}
