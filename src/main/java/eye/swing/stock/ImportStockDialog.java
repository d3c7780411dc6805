package eye.swing.stock;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.FilterPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.OrderVodel;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.StockOrder;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.vodel.DataVodel;
import eye.vodel.page.Env;

import javax.swing.JComponent;

/**
 * Imports a trade made elsewhere into the trading simulator: the ticker, shares, price and date
 * of one order. An import order already prepared by the caller (a sell of a whole position, say)
 * is shown as it is; otherwise a blank one is made.
 */
public class ImportStockDialog extends EyeDialog {

	protected OrderVodel orderVodel;

	public ImportStockDialog() {
		setTitle("Import Trade");
		// A caller passes a prepared order under the Env key "import-order".
		OrderVodel existing = (OrderVodel) Env.get("import-order");
		orderVodel = existing != null ? existing : OrderVodel.ensureNewImportOrder();
		// as the order itself, its fields are not part of the page's record: typing leaves the page unchanged
		for (DataVodel field : new DataVodel[] { orderVodel.ticker, orderVodel.shares, orderVodel.date, orderVodel.price }) {
			field.saved = false;
		}
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		// Only a live order is killed, so one already killed is left alone.
		if (orderVodel.isLive()) {
			orderVodel.kill(true);
		}
	}

	@Override
	protected JComponent createContent() {
		// The order's earlier widget is dropped so the order renders anew each time the content is
		// built.
		orderVodel.clearWidget();
		return render(orderVodel);
	}

	/** the simulator stores the orders that run has typed and costed, and reports them */
	protected void doAddOrders() {
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				SimBrokerageService.get().addOrders(orderVodel.orders);
			}

			@Override
			protected void done() {
				ServiceEnv.report("<HTML>" + StockOrder.toHtml(orderVodel.orders));
			}
		}.execute();
		// The account reload is asked for on the calling thread, without waiting for the worker.
		if (Env.getPage() instanceof FilterPage) {
			((FilterPage) Env.getPage()).accountNeedsReload();
		}
	}

	/** the order is checked first; an invalid one keeps the dialog open with the reason */
	@Override
	protected boolean run() {
		// OK runs before the click ends the field still being edited (the price typed last, say): store it first
		S.setEditor(null);
		// Orders left from an earlier OK are cleared, so each run imports only the order built
		// now.
		if (orderVodel.orders != null) {
			orderVodel.orders.clear();
		}
		String error = orderVodel.addOrder();
		if (error != null) {
			report(error);
			return false;
		}
		// as a file import does: positions type the orders and cost them, and the cash moves,
		// before either import (here or the portfolio page's) sends them; the positions are saved
		// for the home page's map, whose filter is told of them when it is showing
		ClientPositionService.get().updateFromOrders(orderVodel.orders);
		for (StockOrder order : orderVodel.orders) {
			SimBrokerageService.get().buyingPower += order.getBuyingPowerChange();
		}
		doAddOrders();
		// as a position entered only on the home page: the portfolio page's import builds its page anew
		ClientPositionService.get().savePositions(Env.getPage() instanceof HoldingPage);
		if (Env.getPage() instanceof HoldingPage) {
			ClientPositionService.get().getMap().filter.addPositions();
		}
		return true;
	}

}
