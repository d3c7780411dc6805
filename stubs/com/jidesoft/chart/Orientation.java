// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

/**
 * The direction a marker line runs in.
 */
public enum Orientation {
	/**
	 * Only horizontal in this stub; JIDE's Orientation also has vertical.
	 */
	horizontal
}
