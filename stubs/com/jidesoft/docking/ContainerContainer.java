// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

import com.jidesoft.swing.JideSplitPane;

/**
 * The split that stacks a manager's tab groups from top to bottom: north, workspace, south. Its
 * panes are the FrameContainers that hold frames.
 */
public class ContainerContainer extends JideSplitPane {
	/** @param manager the manager whose groups this split holds; may be null */
	public ContainerContainer(DockingManager manager) {
		// The manager is ignored here; JIDE keeps it.
		super(VERTICAL_SPLIT);
	}
}
