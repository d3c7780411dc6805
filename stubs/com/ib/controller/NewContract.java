// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * What an order or position is for: a symbol of a kind of security on an exchange.
 */
public class NewContract {

	private String symbol;
	private Types.SecType secType;
	private String exchange;
	private String currency;
	private String primaryExch;

	public String symbol() {
		return symbol;
	}

	public void symbol(String symbol) {
		this.symbol = symbol;
	}

	public Types.SecType secType() {
		return secType;
	}

	public void secType(Types.SecType secType) {
		this.secType = secType;
	}

	public void exchange(String exchange) {
		this.exchange = exchange;
	}

	public void currency(String currency) {
		this.currency = currency;
	}

	public void primaryExch(String primaryExch) {
		this.primaryExch = primaryExch;
	}

	@Override
	public String toString() {
		return symbol + " " + secType + " " + exchange + "/" + primaryExch + " " + currency;
	}
}
