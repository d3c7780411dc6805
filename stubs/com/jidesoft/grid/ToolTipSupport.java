// Stand-in for com.jidesoft.grid, written from the project's call sites only.
package com.jidesoft.grid;

/** A table model that gives the tool tip of each column's header. */
public interface ToolTipSupport {
	String getToolTipText(int column);
}
