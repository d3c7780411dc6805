// Stand-in for com.jidesoft.docking.event, written from the project's call sites only.
package com.jidesoft.docking.event;

import java.util.EventListener;

/** Told when a dockable frame becomes the active one, comes on screen or slides out of its side bar. */
public interface DockableFrameListener extends EventListener {
	void dockableFrameActivated(DockableFrameEvent e);

	void dockableFrameShown(DockableFrameEvent e);

	void dockableFrameAutohideShowing(DockableFrameEvent e);
}
