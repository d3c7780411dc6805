package eye.swing.treemap;

import eye.util.swing.EyeBalloonTip;

/**
 * The balloon a result (a cell of a map or a row of a table) pops up when clicked. Its content is
 * built in init, the first time it shows, and refreshed in doBegin each time it shows.
 */
public abstract class ResultPopup extends EyeBalloonTip {

	/**
	 * Nothing is built here; the content comes from init when the popup first shows.
	 */
	public ResultPopup() {
		super();
	}

	/**
	 * The popup's part when its result is double-clicked: true when the double click opens the
	 * result (a map goes to the result's stock pick), false when it only shows the popup.
	 */
	public abstract boolean run();

}
