// Stand-in for com.jidesoft.chart.event, written from the project's call sites only.
package com.jidesoft.chart.event;

import java.util.EventListener;

public interface PanListener extends EventListener {

	void panChanged(PanEvent event);
}
