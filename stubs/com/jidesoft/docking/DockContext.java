// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

/**
 * Where a frame goes when it is first laid out: its mode (docked in a tab group or parked in an
 * autohide side bar), its side, its order within the group and its autohide width.
 */
public class DockContext {
	public static final int STATE_FRAMEDOCKED = 1;
	public static final int STATE_AUTOHIDE = 2;

	public static final int DOCK_SIDE_NORTH = 1;
	public static final int DOCK_SIDE_SOUTH = 2;
	public static final int DOCK_SIDE_WEST = 4;
	public static final int DOCK_SIDE_CENTER = 8;

	private int initMode = STATE_FRAMEDOCKED;
	private int initSide = DOCK_SIDE_CENTER;
	private int initIndex;
	private int autohideWidth;

	public void setInitMode(int initMode) {
		this.initMode = initMode;
	}

	public void setInitSide(int initSide) {
		this.initSide = initSide;
	}

	public void setInitIndex(int initIndex) {
		this.initIndex = initIndex;
	}

	public void setAutohideWidth(int autohideWidth) {
		this.autohideWidth = autohideWidth;
	}

	int getInitMode() {
		return initMode;
	}

	int getInitSide() {
		return initSide;
	}

	int getInitIndex() {
		return initIndex;
	}

	int getAutohideWidth() {
		return autohideWidth;
	}
}
