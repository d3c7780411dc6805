// Stand-in for com.jidesoft.chart.event, written from the project's call sites only.
package com.jidesoft.chart.event;

import java.util.EventObject;

/**
 * Sent when a chart was panned; the source is the chart.
 */
public class PanEvent extends EventObject {

	public PanEvent(Object source) {
		super(source);
	}
}
