// Stand-in for com.jidesoft.docking.event, written from the project's call sites only.
package com.jidesoft.docking.event;

/** A DockableFrameListener that ignores every event; subclasses override the ones they need. */
public class DockableFrameAdapter implements DockableFrameListener {
	@Override
	public void dockableFrameActivated(DockableFrameEvent e) {
	}

	@Override
	public void dockableFrameShown(DockableFrameEvent e) {
	}

	@Override
	public void dockableFrameAutohideShowing(DockableFrameEvent e) {
	}
}
