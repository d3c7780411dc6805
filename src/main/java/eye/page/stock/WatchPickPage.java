package eye.page.stock;

import eye.transfer.EyeType;

/**
 * A stock pick opened from a watch map, whose signals go to the watchlist it was picked from.
 */
public class WatchPickPage extends StockPickPage {

	/** the watchlist the pick came from; an empty ref when it cannot be told */
	public EyeRef watchlist = new EyeRef(EyeType.watchlist);

	/**
	 * On the home page each row names its watchlist; on another watch map page it is that page.
	 */
	@Override
	protected void createScaffold() {
		super.createScaffold();
		HasAccountPage parent = NavService.get().getParentPage();
		if (parent instanceof HoldingPage) {
			WatchMapVodel map = (WatchMapVodel) ((HoldingPage) parent).tickers;
			if (map == null) {
				// not a home page that was shown, so there is no selected row
				return;
			}
			// With no selected row or no id in it, watchlist stays the empty ref.
			Number id = (Number) map.getSelectedColumn("Watchlist");
			if (id != null) {
				watchlist = new EyeRef(EyeType.watchlist);
				watchlist.setRecordId(id.longValue());
				watchlist.recordLabel = (String) map.getSelectedColumn("Watchlist_Label");
			}
		} else if (parent instanceof HasWatchMapPage) {
			// Another watch map page is itself the watchlist, so the ref is made from that page.
			watchlist = new EyeRef(parent);
		}
	}

}
