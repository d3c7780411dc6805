// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * The states an order goes through at the broker.
 */
public enum OrderStatus {
	/**
	 * The real enum has more states, such as PreSubmitted and Cancelled.
	 */
	Submitted, Filled, PendingCancel, ApiCancelled, Inactive
}
