// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * The values an account summary can report.
 */
public enum AccountSummaryTag {
	/**
	 * The real enum has more tags, such as NetLiquidation.
	 */
	TotalCashValue, BuyingPower, GrossPositionValue, EquityWithLoanValue
}
