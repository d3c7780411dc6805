package eye.swing.pick.capture;

import eye.swing.common.table.TableView;
import eye.vodel.common.TableVodel;

/**
 * Table of the summary of a capture: one row per window captured, with the figures of the page
 * over that window. Every column of a capture summary is a figure to compare, so none is hidden.
 */
public class CaptureSummaryTableView extends TableView<TableVodel> {

	@Override
	protected String getDefaultHiddenColumns() {
		// An empty list hides no column by default.
		return "";
	}

}
