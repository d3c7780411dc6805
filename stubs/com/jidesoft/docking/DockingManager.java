// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

/**
 * The type of a docking manager as handed to containers and popup-menu customizers.
 * DefaultDockingManager is the implementation.
 */
public interface DockingManager {
}
