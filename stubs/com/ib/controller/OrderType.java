// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * How an order is priced: at the market or at a limit.
 */
public enum OrderType {
	/**
	 * The real enum has more types, such as STP.
	 */
	MKT, LMT
}
