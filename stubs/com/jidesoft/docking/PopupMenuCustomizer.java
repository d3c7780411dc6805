// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

import javax.swing.JPopupMenu;

/**
 * Fills the context menu of a frame's tab before it is shown. The menu is shown only if it holds
 * items afterwards.
 */
public interface PopupMenuCustomizer {
	void customizePopupMenu(JPopupMenu popup, DockingManager manager, DockableFrame frame, boolean floating);
}
