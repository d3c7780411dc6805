package eye.swing.treemap;

import eye.service.stock.PositionService;
import eye.swing.LazyAction;

/**
 * The home page's map: the signals of all the account's watchlists, of which only those calling
 * for a trade show, plus every security the account holds, once its positions are known.
 */
public class HoldingMapView extends WatchMapView {

	@Override
	public void display() {
		super.display();
		PositionService.get().addPending(new Runnable() {
			@Override
			public void run() {
				new LazyAction() {
					@Override
					public void run() {
						if (vodel != null && vodel.isLive()) {
							vodel.filter.addPositions();
							// a table loaded before the positions were known gets their prices now
							if (vodel.getTable() != null) {
								PositionService.get().process(vodel.getSource().getTickerTable());
								vodel.refreshData();
							}
						}
					}
				};
			}
		});
	}

}
