// Stand-in for com.jidesoft.chart.event, written from the project's call sites only.
package com.jidesoft.chart.event;

import java.util.EventObject;

/**
 * Sent when the shown part of a chart was changed by a zoom; the source is the chart.
 */
public class ChartSelectionEvent extends EventObject {

	public ChartSelectionEvent(Object source) {
		super(source);
	}
}
