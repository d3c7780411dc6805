// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the broker's gateway program. The program is not part of this build: connect opens
 * the socket to the host and port given and reports through the connection handler (message 502)
 * when nothing answers there, and also when something does, since this client does not speak the
 * gateway's protocol. Requests made while not connected are answered with error 504 through the
 * handler's error path. Every callback comes on the controller's own thread, never on the caller's.
 */
public class ApiController {

	private static final int CONNECT_FAIL = 502;
	private static final int NOT_CONNECTED = 504;

	public interface IConnectionHandler {
		void connected();

		void disconnected();

		void accountList(ArrayList<String> list);

		void error(Exception e);

		void message(int id, int errorCode, String errorMsg);

		void show(String string);
	}

	public interface IContractDetailsHandler {
		void contractDetails(ArrayList<NewContractDetails> list);
	}

	public interface ILiveOrderHandler {
		void openOrder(NewContract contract, NewOrder order, NewOrderState orderState);

		void openOrderEnd();

		void orderStatus(int orderId, OrderStatus status, int filled, int remaining, double avgFillPrice,
				long permId, int parentId, double lastFillPrice, int clientId, String whyHeld);

		void handle(int orderId, int errorCode, String errorMsg);
	}

	public interface IOrderHandler {
		void orderState(NewOrderState orderState);

		void orderStatus(OrderStatus status, int filled, int remaining, double avgFillPrice, long permId,
				int parentId, double lastFillPrice, int clientId, String whyHeld);

		void handle(int errorCode, String errorMsg);
	}

	public interface IAccountSummaryHandler {
		void accountSummary(String account, AccountSummaryTag tag, String value, String currency);

		void accountSummaryEnd();
	}

	public interface IPositionHandler {
		void position(String account, NewContract contract, int position, double avgCost);

		void positionEnd();
	}

	private final IConnectionHandler connectionHandler;
	private final ApiConnection connection;
	private final ExecutorService dispatch = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "api-controller");
		t.setDaemon(true);
		return t;
	});
	/** Handlers of requests that have not been cancelled or removed. */
	private final Set<Object> handlers = Collections.synchronizedSet(
			Collections.newSetFromMap(new IdentityHashMap<>()));
	private int reqId;

	public ApiController(IConnectionHandler handler, ApiConnection.ILogger inLogger,
			ApiConnection.ILogger outLogger) {
		this.connectionHandler = handler;
		this.connection = new ApiConnection(inLogger, outLogger);
	}

	public void connect(String host, int port, int clientId) {
		dispatch.execute(() -> {
			try {
				connection.connect(host, port);
			} catch (IOException e) {
				connectionHandler.message(-1, CONNECT_FAIL,
						"Could not connect to the broker's program at " + host + ":" + port + " (client " + clientId
								+ "): " + e.getMessage());
				return;
			}
			// The real client would go on to report connected(); this stub closes the socket and
			// reports 502, so connected() is never called.
			connection.disconnect();
			connectionHandler.message(-1, CONNECT_FAIL, "Something answered at " + host + ":" + port
					+ ", but this build has no client for the broker's program");
		});
	}

	public void disconnect() {
		dispatch.execute(() -> {
			if (connection.isConnected()) {
				connection.disconnect();
				connectionHandler.disconnected();
			}
		});
	}

	public void reqContractDetails(NewContract contract, IContractDetailsHandler handler) {
		int id = nextReqId();
		notConnected(handler, () -> connectionHandler.message(id, NOT_CONNECTED,
				"Not connected: no contract details for " + contract.symbol()));
	}

	public void reqLiveOrders(ILiveOrderHandler handler) {
		notConnected(handler, () -> handler.handle(-1, NOT_CONNECTED, "Not connected: no open orders"));
	}

	public void removeLiveOrderHandler(ILiveOrderHandler handler) {
		handlers.remove(handler);
	}

	public void placeOrModifyOrder(NewContract contract, NewOrder order, IOrderHandler handler) {
		notConnected(handler, () -> handler.handle(NOT_CONNECTED, "Not connected: the order to " + order
				+ " of " + contract.symbol() + " was not placed"));
	}

	public void removeOrderHandler(IOrderHandler handler) {
		handlers.remove(handler);
	}

	public void reqAccountSummary(String group, AccountSummaryTag[] tags, IAccountSummaryHandler handler) {
		int id = nextReqId();
		notConnected(handler, () -> connectionHandler.message(id, NOT_CONNECTED,
				"Not connected: no account summary of " + group));
	}

	public void cancelAccountSummary(IAccountSummaryHandler handler) {
		handlers.remove(handler);
	}

	public void reqPositions(IPositionHandler handler) {
		int id = nextReqId();
		notConnected(handler, () -> connectionHandler.message(id, NOT_CONNECTED, "Not connected: no positions"));
	}

	public void cancelPositions(IPositionHandler handler) {
		handlers.remove(handler);
	}

	private synchronized int nextReqId() {
		return ++reqId;
	}

	/**
	 * Registers the handler and, as nothing is connected, sends it the error, unless it was removed
	 * or cancelled in the meantime.
	 */
	private void notConnected(Object handler, Runnable error) {
		handlers.add(handler);
		dispatch.execute(() -> {
			if (handlers.contains(handler))
				error.run();
		});
	}
}
