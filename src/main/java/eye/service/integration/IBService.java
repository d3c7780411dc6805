/*
 * Connects the application to a local Interactive Brokers TWS or gateway through ApiController,
 * and turns its callbacks into order, position and account actions. connect builds a controller
 * and relog tries four local ports in a fixed order, advancing stage before each attempt; a 502
 * message triggers the next try, and after the last target a dialog is shown. Once an account list
 * arrives, the first account is chosen and PositionHandler imports its positions. CheckForTrade
 * resolves a contract and scans live orders before trading, and the Trade subclasses place orders
 * and apply the filled result to positions. The controller, stage and clientId fields are shared
 * by all these paths.
 */
package eye.service.integration;

import com.ib.controller.AccountSummaryTag;
import com.ib.controller.ApiConnection;
import com.ib.controller.ApiController;
import com.ib.controller.NewContract;
import com.ib.controller.NewContractDetails;
import com.ib.controller.NewOrder;
import com.ib.controller.NewOrderState;
import com.ib.controller.OrderStatus;
import com.ib.controller.OrderType;
import com.ib.controller.Types;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.FilterPage;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own logger and connection handler for ApiController, so connection events, messages
 * and log lines from the IB API arrive at the methods below.
 */
public class IBService extends BrokerageService implements ApiConnection.ILogger,
	ApiController.IConnectionHandler {

    /**
     * When true, placeTrade skips the controller and completes the order at once with price 100
     * and 10 shares, so order flow runs without a connection.
     */
    public static boolean MOCK_DEBUG = false;

    public IBService() {
	globalService = true;
	useLazyInit = true;
    }

    public static IBService get() {
	return checkService(IBService.class);
    }

    /**
     * Builds a US-dollar stock contract for the order's symbol, routed via SMART with NASDAQ as
     * primary exchange; both the contract lookup in CheckForTrade and placeTrade use it, so lookup
     * and placement describe the same contract.
     */
    private static NewContract createContract(EyeOrder order) {
	NewContract contract = new NewContract();
	contract.symbol(order.getTicker().getSymbol());
	contract.secType(Types.SecType.STK);
	contract.exchange("SMART");
	contract.currency("USD");
	contract.primaryExch("NASDAQ");
	return contract;
    }

    /**
     * Uses the first account in the list and fetches its positions.
     *
     * @param list
     */
    public void accountList(ArrayList<String> list) {
	config("Account list:" + list);
	// Only the first account is used; an empty list makes get(0) throw IndexOutOfBoundsException.
	setAccount(list.get(0));
	fetchPositions();
    }

    @Override
    public void checkBuy(TickerService.Ticker ticker, double quantity, final Callback<EyeOrder> response) {

	final EyeOrder order = new EyeOrder(ticker);
	// Requires the current page to be a FilterPage whose tickers value maps "Close" to a Double;
	// any other page fails the cast with ClassCastException.
	order.estimatePerShare = (Double) ((FilterPage) Env.getPage()).tickers.getValue().get(
	    "Close");
	order.calcShares(quantity);
	config("Checking " + ticker + " to see if it's pending " + isConnected());

	// The constructor only sends the request; the response is called later from the
	// contract-details and live-order callbacks, so checkBuy returns without a result.
	new CheckForTrade(order, response);
    }

    @Override
    public void checkSell(EyePosition position, final Callback<EyeOrder> response) {

	final EyeOrder order = new EyeOrder(position.getTicker());
	order.estimatePerShare = position.getCurPrice();
	order.setShares(position.getShares());
	new CheckForTrade(order, response);
    }

    public void connect() {
	// A fresh controller is built on every connect, and stage is reset so relog starts again from
	// the first port.
	controller = new ApiController(this, this, this);
	config("Attempting login");
	stage = Stage.fullClientConnect;

	// relog asserts it is off the UI thread, so from the event thread the attempt moves to a
	// PageWorker background task.
	if (Env.isEventThread()) {
	    new PageWorker() {

		@Override
		protected void doInBackground() {
		    relog();
		}
	    };
	} else {
	    relog();
	}
    }

    public void connected() {
	config("connnected");
	// The service is marked connected before runPending so that queued work sees a live
	// connection.
	setConnected(true);
	runPending();
	if (S.root != null) {
	    S.root.setTitle("Connected to IB");
	}
    }

    public void disconnect() {
	if (isConnected()) {
	    // Unlike doClose, this keeps the controller, so requests can still be made on it
	    // afterwards.
	    controller.disconnect();
	}
    }

    public void disconnected() {
	config("disconnnected");
	setConnected(false);
	if (S.root != null) {
	    S.root.setTitle(null);
	}
    }

    @Override
    public void doClose() {
	config("Disconnect IB");

	if (isConnected()) {
	    // The disconnect runs as a submitted task and then drops the controller, so connect must
	    // run again before any further request.
	    ServiceEnv.submit(new Runnable() {

		public void run() {
		    controller.disconnect();
		    controller = null;
		}

	    });
	}
    }

    public void error(Exception e) {
	Log.warning(e);
    }

    public void fetchPositions() {
	config("ask for fetch positions");
	assert getPortName() != null;
	PositionHandler positionHandler = new PositionHandler();
	// The request itself happens in the handler's run method, which is passed to runLazy; the
	// assert requires a portfolio name to be set first.
	runLazy("update!", positionHandler);
    }

    public String getBrokerageId() {
	return "Interactive Brokers";
    }

    @Override
    public String getIcon() {
	return "ib-logo.jpg";
    }

    @Override
    public String getShortName() {
	return "IB";
    }

    @Override
    public String getSubtitle() {
	return "Interactive Brokers Edition";
    }

    @Override
    public boolean isCritical() {
	return false;
    }

    @Override
    public boolean isUpdated() {
	return isConnected();
    }

    public void log(String s) {
	// API log output is forwarded at fine level under catName, only when that level is enabled.
	if (Log.isFine(catName)) {
	    Log.fine(s, catName);
	}
    }

    public void message(int id, int code, final String msg1) {
	// msg1 stays final for the 502 task, while msg is the local copy that the default branch may
	// replace with an empty string.
	String msg = msg1;
	config("message:" + code + ":" + msg);
	switch (code) {
	// Code 502 is the failed-connection message; a task calls relog again to try the next
	// target off the UI thread. The failure is reported only when the stage has already been reset
	// to fullClientConnect.
	case 502:
	    // try the next connection target
	    runLazy("update!", new Runnable() {

		@Override
		public void run() {
		    boolean reportFailure = stage == Stage.fullClientConnect;
		    relog();
		    if (reportFailure) {
			SwingRenderingService.get().report(msg1);
		    }
		}
	    });
	    break;
	// These codes are only logged as warnings and are never reported to the user.
	case 1100:
	case 1203:
	case 1204:
	case 2104:
	case 2106:
	    Log.warning("Ignoring:" + msg, "brokerage");
	    break;
	default:
	    if (msg == null) {
		msg = "";
	    }

	    // This message gets a fixed retry notice instead of the raw text, and the return skips the
	    // generic report below.
	    if (msg.indexOf("TWS is out of date and must be upgraded.") > -1) {
		SwingRenderingService.get().report("To work arround IB bug, please reconnect in 2 minutes");
		return;
	    }

	    config(code + ":" + msg);
	    SwingRenderingService.get().report("IB:" + msg);
	}
    }

    public void show(String s) {
	config("show:" + s);
    }

    public void showAccountDetails() {
	new AccountHandler();
    }

    public void showOpenOrders() {
	// The handler adds one HTML paragraph per open order, and on openOrderEnd it reports the page
	// and unregisters itself, so each call makes a single pass.
	ApiController.ILiveOrderHandler orderHandler = new ApiController.ILiveOrderHandler() {

	    StringBuilder accum = new StringBuilder("<HTML>");

	    public void handle(int orderId, int errorCode, String errorMsg) {
	    }

	    public void openOrder(NewContract contract, NewOrder order, NewOrderState orderState) {
		String action = order.action().toString().toLowerCase() + " ";
		TickerService tickerService = TickerService.get();
		String htmlLabel = tickerService.getTickerByName(contract.symbol()).getHtmlLabel();
		String quantity = ObjectUtil.format(order.totalQuantity());
		accum.append("<p>" + action + quantity + " shares of " + htmlLabel + "</p>");
	    }

	    public void openOrderEnd() {
		ServiceEnv.report(accum.toString());
		controller.removeLiveOrderHandler(this);
	    }

	    public void orderStatus(int orderId, OrderStatus status, int filled, int remaining,
		double avgFillPrice, long permId, int parentId, double lastFillPrice,
		int clientId, String whyHeld) {
	    }
	};

	controller.reqLiveOrders(orderHandler);
    }

    @Override
    public void submitEnterOrder(EyeOrder order, Callback<EyeOrder> response) {
	// Short orders open with a sell through ShortTrade, and long ones with a buy through BuyTrade.
	if (order.isShort()) {
	    new ShortTrade().init(order, response);
	} else {
	    new BuyTrade().init(order, response);
	}
    }

    @Override
    public void submitSellOrder(EyeOrder order, Callback<EyeOrder> response) {
	config("Sell " + order.company + ": " + order.getShares());
	// Short positions close with a buy through CoverTrade, and long ones with a sell through
	// SellTrade.
	if (order.isShort()) {
	    new CoverTrade().init(order, response);
	} else {
	    new SellTrade().init(order, response);
	}
    }

    @Override
    protected void addToMenu(EyeMenu menu) {
	super.addToMenu(menu);
	menu.addSeparator();
	new EyeMenuItem("Check Open Orders", menu) {
	    @Override
	    public void actionPerformed(ActionEvent evt) {
		// The connection is checked first because showOpenOrders uses the controller directly.
		if (!isConnected()) {
		    ServiceEnv.report("Must be connected to check your open orders.");
		} else {
		    showOpenOrders();
		}
	    }
	};

    }

    @Override
    protected void finalize() throws Throwable {
	// Disconnects only when a controller exists and the connection is still flagged open.
	if (controller != null && isConnected()) {
	    controller.disconnect();
	    config("IB disconect");
	}
    }

    @Override
    protected void init() {
    }

    /**
     * Each call tries the next local port in the order 7496, 7497, 4001, 4002, and sets stage to
     * the following target before connecting. Example: connect sets fullClientConnect, relog sends
     * 7496 and sets fullPaperConnect, and a 502 then makes relog send 7497. At repairAttempt the
     * stage is left unchanged and IBDialog is shown through a LazyAction.
     */
    private void relog() {
	// clientId rises on every attempt, so retries within this instance never reuse an id.
	clientId++;
	config("Logging in as client " + clientId);
	assert ServiceEnv.assertNotUIThread();
	switch (stage) {
	case fullClientConnect:
	    stage = Stage.fullPaperConnect;
	    config("Try to connec to full client");
	    controller.connect("127.0.0.1", 7496, clientId);
	    break;
	case fullPaperConnect:
	    stage = Stage.apiClientConnect;
	    config("Try to connec to full paper client");
	    controller.connect("127.0.0.1", 7497, clientId);
	    break;
	case apiClientConnect:
	    config("Try to connect to API");
	    stage = Stage.apiPaperConnect;
	    controller.connect("127.0.0.1", 4001, clientId);
	    break;
	case apiPaperConnect:
	    config("Try to connect to paper API");
	    stage = Stage.repairAttempt;
	    controller.connect("127.0.0.1", 4002, clientId);
	    break;
	case repairAttempt:
	    new LazyAction() {
		@Override
		public void run() {
		    new IBDialog().display();
		}
	    };
	}
    }

    /**
     * Each value names the target relog will try next, not the one in progress.
     */
    enum Stage {

	fullClientConnect, fullPaperConnect, apiClientConnect, apiPaperConnect, repairAttempt
    }
    private ApiController controller;
    private Stage stage = Stage.fullClientConnect;
    /**
     * Starts at 0 and is incremented before each connect, so the first attempt uses client 1.
     */
    int clientId;

    /**
     * Opens a long position with a BUY order, and on completion the filled order is added through
     * buyPosition.
     */
    public class BuyTrade extends Trade {

	@Override
	public void doFinishOrder() {
	    ClientPositionService.get().buyPosition(eyeOrder, getPosLabel());
	}

	protected void doPlaceOrder() {
	    placeTrade(Types.Action.BUY);
	}

	@Override
	protected String getSubmitMessage() {
	    return "Submitted buy for " + eyeOrder.company;
	}
    }

    /**
     * Fetches contract details for the order, stores the company's long name on it, then requests
     * live orders and marks the order duplicate when an open order's symbol equals its ticker
     * field.
     */
    public final class CheckForTrade implements ApiController.IContractDetailsHandler {

	private final Callback<EyeOrder> response;
	private final EyeOrder eyeOrder;

	public CheckForTrade(EyeOrder order, Callback<EyeOrder> response) {
	    this.response = response;
	    this.eyeOrder = order;
	    assert order.ticker != null : " How did we get an order without a ticker?";
	    NewContract contract = createContract(eyeOrder);
	    assert contract != null;
	    config("request contract details:" + contract);
	    controller.reqContractDetails(contract, this);
	}

	public void contractDetails(ArrayList<NewContractDetails> contracts) {
	    config("recieve contract details:" + contracts);
	    // With no contract details the check ends in an admin report, and the response is never
	    // called.
	    if (contracts.size() == 0) {
		ServiceEnv.adminReport("what the heck happened with " + eyeOrder);
		return;
	    }

	    NewContractDetails details = contracts.get(0);
	    eyeOrder.company = details.longName();
	    controller.reqLiveOrders(new ApiController.ILiveOrderHandler() {

		public void handle(int orderId, int errorCode, String errorMsg) {
		    eyeOrder.setError(errorMsg);
		    finish();
		}

		public void orderStatus(int orderId, OrderStatus status, int filled, int remaining,
		    double avgFillPrice, long permId, int parentId, double lastFillPrice,
		    int clientId, String whyHeld) {
		}

		public void openOrder(NewContract contract, NewOrder order, NewOrderState orderState) {
		    if (contract.symbol().equals(eyeOrder.ticker)) {
			eyeOrder.duplicate = true;
			finish();
		    }
		}

		public void openOrderEnd() {
		    finish();
		}

		// Calls back when a response was given, then unregisters so the live-order subscription
		// does not outlive this check.
		public void finish() {
		    if (response != null) {
			response.call(eyeOrder);
		    }
		    controller.removeLiveOrderHandler(this);
		}
	    });

	}
    }

    /**
     * Closes a short with a BUY order, and on completion the position is removed through
     * sellPosition.
     */
    public class CoverTrade extends Trade {

	@Override
	public void doFinishOrder() {
	    ClientPositionService.get().sellPosition(eyeOrder, getPosLabel());
	}

	protected void doPlaceOrder() {
	    placeTrade(Types.Action.BUY);
	}

	@Override
	protected String getSubmitMessage() {
	    return "Submitted cover for " + eyeOrder.company;
	}
    }

    public class SellTrade extends Trade {

	@Override
	public void doFinishOrder() {
	    ClientPositionService.get().sellPosition(eyeOrder, getPosLabel());
	}

	protected void doPlaceOrder() {
	    placeTrade(Types.Action.SELL);
	}

	@Override
	protected String getSubmitMessage() {
	    return "Submitted sell order for " + eyeOrder.company;
	}
    }

    public class ShortTrade extends Trade {

	@Override
	public void doFinishOrder() {
	    // The share count is negated before buyPosition so a short is stored as a negative
	    // holding; a quantity of 50 becomes -50.
	    eyeOrder.setShares(eyeOrder.getQuantity() * -1);
	    ClientPositionService.get().buyPosition(eyeOrder, getPosLabel());
	}

	protected void doPlaceOrder() {
	    placeTrade(Types.Action.SELL);
	}

	@Override
	protected String getSubmitMessage() {
	    return "Submitted short for " + eyeOrder.company;
	}
    }

    /**
     * init stores the order and callback and then calls doPlaceOrder. Subclasses choose the action
     * and the position update, while orderStatus and handle drive completeOrder. The callback
     * fires at most once, on Submitted or on completion, because checkCallback clears it.
     */
    public abstract class Trade implements ApiController.IOrderHandler {

	public EyeOrder eyeOrder;
	private Callback<EyeOrder> callback;

	public void completeOrder() {
	    // isDone guards against a second completion, and the finally block sets done even when
	    // doFinishOrder throws.
	    if (eyeOrder.isDone()) {
		return;
	    }
	    try {
		boolean useCallback = this.checkCallback();
		controller.removeOrderHandler(this);
		if (!eyeOrder.isError()) {
		    eyeOrder.setSubmitMessage(null);
		    doFinishOrder();
		} else if (!useCallback && eyeOrder.isError()) {
		    SwingRenderingService.get().report(eyeOrder.getMessage());
		}
	    } finally {
		eyeOrder.state = EyeOrder.State.done;
	    }
	}

	/**
	 * Generic error handler for both methods buy and sell orders.
	 */
	public void handle(int errorCode, final String errorMsg) {
	    config("Handle:" + errorCode + " for " + eyeOrder + "(" + errorMsg + ")");

	    try {
		// Code 399 carries a message without failing the order: it becomes the submit message and
		// the order completes as a success.
		if (errorCode == 399) {
		    eyeOrder.setSubmitMessage(errorMsg);
		    completeOrder();
		} else {
		    config(errorCode + ":" + errorMsg);
		    eyeOrder.setError(errorMsg);
		    completeOrder();
		}
	    } catch (Throwable e) {
		// Exceptions from completion go to the admin report instead of propagating into the API
		// callback.
		ServiceEnv.adminReport(e);
	    }
	}

	public void init(EyeOrder eyeOrder, Callback<EyeOrder> response) {
	    this.eyeOrder = eyeOrder;
	    this.callback = response;
	    doPlaceOrder();
	}

	public void orderState(NewOrderState orderState) {
	}

	public void orderStatus(OrderStatus status, int filled, int remaining,
	    double avgFillPrice, long permId, int parentId, double lastFillPrice, int clientId,
	    String whyHeld) {
	    config("status:" + eyeOrder + status);
	    switch (status) {
	    case Filled:
		eyeOrder.setPrice(avgFillPrice);
		// A partial fill keeps the order open with a progress message. With filled 30 and
		// remaining 70 the message ends ". Filled 30, 70 remaining shares", and completion waits
		// for a Filled status with remaining 0.
		if (remaining == 0) {
		    eyeOrder.setSubmitMessage(this.getSubmitMessage());
		    this.completeOrder();
		} else {
		    eyeOrder.setSubmitMessage(this.getSubmitMessage() + ". Filled "
			+ filled + ", " + remaining + " remaining shares");
		    config(eyeOrder + "need to deal with " + remaining);
		}
		break;
	    case Submitted:
		// Hands the order to the callback early with a submitted message; completion later skips
		// the callback because checkCallback cleared it.
		if (callback != null) {
		    eyeOrder.setSubmitMessage(eyeOrder.company + " order submitted");
		    checkCallback();
		}
		break;
	    case PendingCancel:
	    // Each cancelled or inactive state marks the order as failed and completes it.
	    case ApiCancelled:
	    case Inactive:
		eyeOrder.setError(eyeOrder.company + " order was canceled, check with IB to find out more");
		completeOrder();
		break;
	    default:
		config("Got " + status + eyeOrder);
	    }
	}

	protected abstract void doFinishOrder();

	protected abstract void doPlaceOrder();

	protected abstract String getSubmitMessage();

	protected void placeTrade(Types.Action action) {
	    config("Trade " + eyeOrder + ":" + action);
	    NewContract contract = createContract(eyeOrder);
	    NewOrder order = new NewOrder();

	    // A limit that is not positive (0, or NaN once cleared in the dialog) means no limit, so a market order is sent.
	    if (eyeOrder.limit > 0) {
		order.orderType(OrderType.LMT);
		order.lmtPrice(eyeOrder.limit);
	    } else {
		order.orderType(OrderType.MKT);
	    }

	    order.totalQuantity(eyeOrder.getQuantity());
	    order.action(action);

	    // The mock path completes synchronously, so completeOrder runs before placeTrade returns.
	    if (MOCK_DEBUG) {
		eyeOrder.setSubmitMessage("mock submit:" + contract + " " + action);
		eyeOrder.setPrice(100);
		eyeOrder.setShares(10);
		completeOrder();
	    } else {
		controller.placeOrModifyOrder(contract, order, this);
	    }
	}

	private boolean checkCallback() {
	    if (callback != null) {
		// The callback is cleared before it is invoked, so re-entrant completion cannot call it
		// twice. The method returns whether a callback was used, and the assert requires the order
		// to have left its start state.
		assert eyeOrder.state != EyeOrder.State.start;
		Callback<EyeOrder> temp = callback;
		callback = null;
		temp.call(eyeOrder);
		return true;
	    }
	    return false;
	}
    }

    /**
     * Requests the summary for all accounts on construction and collects values by tag. At the end
     * it renders four rows into an HTML table, reports it and cancels the subscription.
     */
    private class AccountHandler implements ApiController.IAccountSummaryHandler {

	StringBuilder accum;
	HashMap<AccountSummaryTag, String> values;

	private AccountHandler() {
	    accum = new StringBuilder("<HTML><h2> IB account " + getPortName() + "</h2><table>");
	    controller.reqAccountSummary("All", AccountSummaryTag.values(), this);
	    values = new HashMap<AccountSummaryTag, String>();
	}

	public void accountSummary(String account, AccountSummaryTag tag, String value, String currency) {
	    values.put(tag, value);
	}

	public void accountSummaryEnd() {
	    emitCash("cash", AccountSummaryTag.TotalCashValue);
	    emitCash("buying power", AccountSummaryTag.BuyingPower);
	    emitCash("equities", AccountSummaryTag.GrossPositionValue);
	    emitCash("total value", AccountSummaryTag.EquityWithLoanValue);

	    Env.getRenderingService().report(accum.toString());
	    controller.cancelAccountSummary(this);
	}

	private void emitCash(String label, AccountSummaryTag tag) {
	    // Each tag must have arrived: a missing value fails the assert, or with asserts off makes
	    // parseDouble throw NullPointerException.
	    String raw = values.get(tag);
	    assert raw != null;
	    String formatted = NumberUtil.formatCash(Double.parseDouble(raw));
	    HtmlUtil.emitRow(label, accum, "<td align=right>" + formatted + "</td>");
	}
    }

    /**
     * run requests positions; position imports each non-zero stock holding, and positionEnd
     * finishes the import and cancels the subscription.
     */
    private class PositionHandler implements ApiController.IPositionHandler, Runnable {

	private String accountLabel;
	private final List<EyePosition> positions = new ArrayList<EyePosition>();

	public void position(String account, NewContract contract, int quantity, double averageCost) {
	    config("Add position " + contract.symbol() + ":" + quantity + " shares for " + averageCost);
	    // Zero quantities and non-stock contracts are skipped, and a null from importPosition
	    // keeps the position out of the list.
	    if (quantity == 0) {
		return;
	    }

	    if (contract.secType() == Types.SecType.STK) {
		String symbol = contract.symbol();
		EyePosition position = ClientPositionService.get().
		    importPosition(symbol, quantity, averageCost, accountLabel);
		if (position != null) {
		    positions.add(position);
		}
	    }
	}

	public void positionEnd() {
	    try {
		// An import failure is sent to the admin report, and the subscription is still cancelled
		// below.
		ClientPositionService.get().finishImportPositions(getPosLabel());
	    } catch (Throwable e) {
		ServiceEnv.adminReport(e);
	    }

	    controller.cancelPositions(this);
	}

	public void run() {
	    assert getPortName() != null;
	    // The label is captured once so that every position from this request is imported under
	    // the same label.
	    accountLabel = getPosLabel();
	    controller.reqPositions(this);
	    ClientPositionService.get().startImport(getBrokerageId());
	}
    }
}
