// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * The broker's details of a contract.
 */
public class NewContractDetails {

	private final String longName;

	public NewContractDetails(String longName) {
		this.longName = longName;
	}

	/** The full name of the company. */
	public String longName() {
		return longName;
	}

	@Override
	public String toString() {
		return longName;
	}
}
