// Stand-in for com.jidesoft.chart.event, written from the project's call sites only.
package com.jidesoft.chart.event;

/**
 * The point a zoom keeps in place. Without one, a zoom keeps the middle of the range in place.
 */
public enum ZoomLocation {
	MOUSE_CURSOR
}
