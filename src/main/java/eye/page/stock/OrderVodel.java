/*
 * Holds the form fields for entering or editing one stock order: ticker, date, share count and
 * price. The constructor builds the four field vodels, and addOrder validates them and appends a
 * ClientOrder to the public orders list. It returns a message for bad input and throws when no
 * connected simulator brokerage is present. updateFromOrderTable loads an existing order from a
 * table row and records its id. addUpdateHook then rebuilds the order whenever the user edits a
 * field, passing the result to a callback. ensureNewImportOrder replaces any import form already
 * registered with the page.
 */
package eye.page.stock;

import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.charactoristic.Lambda;
import eye.vodel.DataVodel;
import eye.vodel.FieldVodel;
import eye.vodel.HasValueVodel;
import eye.vodel.common.CashBoxVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.IntBoxVodel;
import eye.vodel.common.IntVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TickerBoxVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderVodel extends DataVodel {

	public static final String DEFAULT_TICKER_INSTRUCTIONS = "Enter Ticker or Company Name";

	/** For updating order */
	private long orderId;

	/**
	 * Built in the field initializer, so it already exists when the constructor body sets its
	 * label.
	 */
	public final CashBoxVodel price = add(new CashBoxVodel());

	public final DateBoxVodel date;

	public final IntVodel shares;

	public final TickerBoxVodel ticker;

	/** to create import UI */
	public OrderVodel() {
		super();

		price.setLabel("Price");
		price.setDefaultContent("?");

		ticker = add(new TickerBoxVodel());

		ticker.setLabel("Company");
		ticker.setInstructions(DEFAULT_TICKER_INSTRUCTIONS);

		date = add(new DateBoxVodel());
		date.setLabel("Date");
		// Caps selectable dates at the moment the form was built.
		date.max = new Date();
		date.setDefaultContent("<HTML><i>Enter Date");

		// The field is typed IntVodel but holds an editable IntBoxVodel.
		shares = add(new IntBoxVodel());
		shares.setDefaultContent("?");
		shares.setLabel("Shares");

		// Places every field's label above the field.
		formatLabels(ticker, shares, date, price);

	}

	// supplies us with ability to implicitly overwrite importorder if opened from
	// import page.
	public static OrderVodel ensureNewImportOrder() {

		// Any earlier form registered as "import-order" is killed before a new one takes its
		// place.
		OrderVodel existing = (OrderVodel) Env.get("import-order");
		if (existing != null) {
			existing.kill(true);
		}

		OrderVodel order = new OrderVodel();

		order.setName("import-order");
		order.saved = false;

		Env.getPage().add(order);

		return order;
	}

	/**
	 * Returns null on success or a user message on bad input. Checks run in this order: missing
	 * shares, missing company, null or non-positive price, zero shares. For example, shares -5 at
	 * price 10 passes, since only zero is rejected, while price 0 returns the price message.
	 */
	public String addOrder() {
		assert isLive();

		TickerService.Ticker inputTicker = ticker.getTicker();

		// Checked before the unboxing below, which would otherwise throw NullPointerException.
		if (shares.getValue() == null) {
			return "Shares cannot be 0";
		}
		int inShares = shares.getValue();
		Double inPrice = price.getValue();
		Date inDate = date.getValue();

		if (inputTicker == null) {
			return "Requires Company";
		}

		if (inPrice == null || inPrice <= 0) {
			return "Price bought/sold at must be positive";
		}

		if (inShares == 0) {
			return "Shares cannot be 0";
		}

		// The list is created lazily on the first successful validation.
		if (orders == null) {
			PositionService.get();
			orders = new ArrayList();

		}

		// orders can only be imported through the simulator
		if (BrokerageService.get() instanceof SimBrokerageService && BrokerageService.get().isConnected()) {
			ClientOrder one = new ClientOrder(inputTicker.getId(), inShares, inPrice, inDate,
				SimBrokerageService.get().getPosLabel());

			orders.add(one);

		} else {
			throw new UserException(
				"<HTML> Must be connected to the <b>Northwind Trading Simulator</b> to import orders. <br> Go to Account Settings to connect to the simulator",
				true);
		}
		return null;
	}

	/** Re-adds the order whenever the user edits a field of an existing order */
	public void addUpdateHook(final Lambda<StockOrder> orderAdded) {
		// Fires only for user edits to an order loaded with a positive orderId. Clearing orders
		// first makes orders.get(0) the freshly rebuilt order.
		ValueChangeEvent.ValueChangeHandler adder = result -> {
			if (orderId > 0 && result.userInput) {
				if (orders != null) {
					orders.clear();
				}
				String status = addOrder();
				if (status != null) {
					RenderingService.get().report(status);// error
				} else if (orders.size() > 0) {
					// propagate throug event system
					orderAdded.apply(orders.get(0));
				}
			}
		};
		// One shared handler covers all four fields, so editing any of them rebuilds the whole
		// order.
		for (HasValueVodel one : new HasValueVodel[] { price, ticker, date, shares }) {
			one.addValueChangeHandler(adder);
		}

	}

	@Override
	public void populate(String profile) {
	}

	/** Fill body with information from table */
	public void updateFromOrderTable(TableVodel table, int idx) {
		// Reads the order-id, shares, price, date and ticker-id columns of row idx. Only the final
		// setValue call passes true.
		EyeTableModel source = table.getSource();
		orderId = NumberUtil.toLong(source.getValueAt(idx, "order-id"));
		int qty = NumberUtil.toInteger(source.getValueAt(idx, "shares"));
		double px = NumberUtil.toDouble(source.getValueAt(idx, "price"));
		Date time = DateUtil.toDate(source.getValueAt(idx, "date"));
		String t = (String) source.getValueAt(idx, "ticker-id");
		ticker.setValue(t, false);
		date.setValue(time, false);
		price.setValue(px, false);
		shares.setValue(qty, true);
	}

	/**
	 * Null until addOrder first succeeds; the update hook clears it before each rebuild.
	 */
	public List<StockOrder> orders;


	private void formatLabels(FieldVodel... vodels) {
		for (FieldVodel one : vodels) {
			one.labelPos = FieldVodel.LabelPos.North;
		}
	}
}
