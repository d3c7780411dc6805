// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * An order: side, quantity, and market or limit price.
 */
public class NewOrder {

	private Types.Action action;
	private OrderType orderType;
	private double lmtPrice;
	private int totalQuantity;

	public Types.Action action() {
		return action;
	}

	public void action(Types.Action action) {
		this.action = action;
	}

	public void orderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public void lmtPrice(double lmtPrice) {
		this.lmtPrice = lmtPrice;
	}

	public int totalQuantity() {
		return totalQuantity;
	}

	public void totalQuantity(int totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	@Override
	public String toString() {
		return action + " " + totalQuantity + " " + orderType + (orderType == OrderType.LMT ? " " + lmtPrice : "");
	}
}
