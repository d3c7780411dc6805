// Stand-in for com.jidesoft.docking.event, written from the project's call sites only.
package com.jidesoft.docking.event;

import com.jidesoft.docking.DockableFrame;

import java.util.EventObject;

/** An event about one dockable frame, its source. */
public class DockableFrameEvent extends EventObject {
	/**
	 * This stub's event carries only its source; JIDE's also carries an id telling which change it
	 * reports.
	 */
	public DockableFrameEvent(DockableFrame frame) {
		super(frame);
	}
}
