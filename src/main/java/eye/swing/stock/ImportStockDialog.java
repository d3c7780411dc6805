package eye.swing.stock;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.FilterPage;
import eye.page.stock.OrderVodel;
import eye.service.integration.SimBrokerageService;
import eye.swing.EyeDialog;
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
		OrderVodel existing = (OrderVodel) Env.get("import-order");
		orderVodel = existing != null ? existing : OrderVodel.ensureNewImportOrder();
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		if (orderVodel.isLive()) {
			orderVodel.kill(true);
		}
	}

	@Override
	protected JComponent createContent() {
		orderVodel.clearWidget();
		return render(orderVodel);
	}

	/** as a file import does: positions take the orders first, then the simulator gets them */
	protected void doAddOrders() {
		ClientPositionService.get().updateFromOrders(orderVodel.orders);
		SimBrokerageService.get().importOrders(orderVodel.orders);
		if (Env.getPage() instanceof FilterPage) {
			((FilterPage) Env.getPage()).accountNeedsReload();
		}
	}

	/** the order is checked first; an invalid one keeps the dialog open with the reason */
	@Override
	protected boolean run() {
		if (orderVodel.orders != null) {
			orderVodel.orders.clear();
		}
		String error = orderVodel.addOrder();
		if (error != null) {
			report(error);
			return false;
		}
		doAddOrders();
		return true;
	}

}
