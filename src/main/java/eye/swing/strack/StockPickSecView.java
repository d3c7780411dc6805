package eye.swing.strack;

import eye.swing.EyeButton;

import net.miginfocom.layout.CC;

/**
 * The security of a stock pick, with the buttons that step to the previous and next pick of the
 * page the pick was opened from.
 */
public class StockPickSecView extends SecView {

	/** puts the buttons on a line of their own below the security */
	public void addNavButtons(EyeButton previous, EyeButton next) {
		// split(2) puts both buttons in one centered cell, and wrap ends the line after the
		// second.
		add(previous, new CC().split(2).alignX("center"));
		add(next, new CC().wrap());
		// The buttons are added after layout, so the panel lays itself out again.
		revalidate();
	}

}
