package eye.swing.strack;

import eye.page.stock.StockPickPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.stock.EyeFileMenu;

/**
 * Editor of a stock pick: one security traded by a trading model. The summary fills the trading
 * dock with the model and the alternatives, and adds the steps to the previous and next picks of
 * the page the pick came from to the file menu.
 */
public class StockPickView extends StrackView<StockPickPage> {

	/** the trading model of the pick and its settings */
	public EyeDock tradingDock;

	@Override
	protected EyeFileMenu createFileMenu() {
		return new StockPickFileMenu(this);
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		// Dropped with the other fields, so a closed page keeps no reference to its dock.
		tradingDock = null;
	}

	/** the trading dock exists before the summary, rendered with the data, fills it */
	@Override
	protected void doRenderBeforeData() {
		// The north dock is made before the super call, which makes the results dock in the south.
		tradingDock = S.docker.north("Trading Model", "tradingModel.png");
		super.doRenderBeforeData();
	}

}
