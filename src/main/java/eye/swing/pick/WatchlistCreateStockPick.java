/*
 * Opens a dialog that creates a stock pick from the current watchlist: the user picks a trading
 * model from a tree and types a ticker. On load a fresh stock pick page is filled and navigated
 * to. An unsaved watchlist gets a message and no dialog.
 */
package eye.swing.pick;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.StockPickPage;
import eye.page.stock.WatchlistPage;
import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;

import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public final class WatchlistCreateStockPick implements Runnable {
				
	@Override
	public void run() {
		if (((WatchlistPage)Env.getPage()).isNewRecord()) {
			Env.getRenderingService().report("You must save your watchlist before you can add stock picks.");
			return;
		} else {

			new PageLoadDialog(EyeType.tradingModel, "Create new stock pick") {
				JTextField ticker;
				
				@Override
				protected EyeBorderPanel createContent() {
					EyeBorderPanel all = super.createContent();
					ControlTreeView render = (ControlTreeView)loadTree.getWidget();
					render.searchBox.setHintText("Search");
	
					render.setBorder(new TitledBorder("Select Trading Model"));
					all.center(render);
					// The ticker holder also becomes the dialog's current panel.
					EyePanel holder = cur = new EyePanel(new BorderLayout());
					holder.setBackground(Colors.controlBody);
					holder.setBorder(new TitledBorder("Select Ticker"));
					all.north(holder);
					ticker = new JTextField();
					holder.add(ticker, BorderLayout.WEST);
					ticker.setColumns(40);
					setInitFocusedComponent(ticker);
					return all;
				}
				
				@Override
				protected boolean onLoad(LoadTreeVodel.LoadNode node) {
					String sem = ticker.getText();
					if (StringUtil.isEmpty(sem)) {
						report("You must provide a ticker for your new stock pick", ticker);
					} else {
						sem = sem.toUpperCase();
						TickerService.Ticker ts = TickerService.get().getTickerByName(sem);
						if (ts == null) {
							report("Sorry, our system does not think  " + sem + " is a ticker", ticker);
						} else {
	
							WatchlistPage parent = (WatchlistPage)Env.getPage();
							StockPickPage page = new StockPickPage();
							// The record is cleared before the chosen model and ticker are copied
							// in.
							page.clearRecord();
							node.update(page.tradingModel);
							page.setTicker(ts.getId());
							parent.crumbs.goForwardTo(page);
							return true;
						}
					}
					return false;
				}


			}.display();
		}
	}
}
