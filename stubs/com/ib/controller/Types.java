// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * Kinds used by contracts and orders.
 */
public final class Types {

	private Types() {
	}

	/** The kind of security a contract is for. */
	public enum SecType {
		/**
		 * The real enum has more kinds, such as OPT and FUT.
		 */
		STK
	}

	/** The side of an order. */
	public enum Action {
		BUY, SELL
	}
}
