// Stand-in for com.ib.controller, written from the project's call sites only.
package com.ib.controller;

/**
 * The broker's state of an order, reported with it.
 */
public class NewOrderState {
}
