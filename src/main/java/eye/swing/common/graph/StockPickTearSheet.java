package eye.swing.common.graph;

import eye.client.service.stock.TearSheetService;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.swing.EyeWorker;
import eye.swing.strack.StockPickSummaryView;
import eye.transfer.EyeTable;
import eye.util.EyeMap;
import eye.vodel.page.Env;

/**
 * The tear sheet of the security a stock pick shows: the tear sheet formula's html template,
 * filled with the security's values.
 */
public class StockPickTearSheet extends FxWebView {

	private final StockPickSummaryView summary;

	public StockPickTearSheet(StockPickSummaryView summary) {
		this.summary = summary;
	}

	/**
	 * The page's tear sheet filled from a row of values by variable name.
	 */
	public static String createTearSheet(EyeMap row) {
		// The current page must be a DataEditorPage.
		EyeRef sheet = ((DataEditorPage) Env.getPage()).tearSheet.getValue();
		StringBuilder html = new StringBuilder();
		TearSheetService.emitTearSheet(row, html, sheet, "");
		return html.toString();
	}

	/**
	 * Shows the tear sheet of the ticker. With a table and a row, the row of the parent filter's
	 * results fills the filter's tear sheet; otherwise the page's tear sheet is fetched for the
	 * ticker in the background.
	 */
	public void display(final String tickerId, EyeTable table, int row) {
		if (tickerId == null) {
			setHtml("<html><body><h3>No security chosen</h3></body></html>");
			return;
		}
		// Needs a row that exists; otherwise the tear sheet is fetched instead.
		if (table != null && row >= 0 && table.getRowAsMap(row) != null) {
			EyeRef sheet = summary.filterTearSheet;
			// The filter's tear sheet wins; a missing or empty one falls back to the page's.
			if (sheet == null || sheet.isEmpty()) {
				sheet = ((DataEditorPage) Env.getPage()).tearSheet.getValue();
			}
			StringBuilder html = new StringBuilder("<html><body>");
			TearSheetService.emitTearSheet(table.getRowAsMap(row), html, sheet, "");
			setHtml(html.append("</body></html>").toString());
			return;
		}
		// Read here, before the background work starts, and final so the worker can use it.
		final EyeRef sheet = ((DataEditorPage) Env.getPage()).tearSheet.getValue();
		if (sheet == null || sheet.isEmpty()) {
			setHtml("<html><body><h3>No tear sheet chosen</h3></body></html>");
			return;
		}
		new EyeWorker() {
			EyeMap values;

			@Override
			protected void doInBackground() {
				EyeTable sheetTable = EditorDataService.get().loadTearSheet(tickerId, sheet.getRecordId(), null);
				// An empty result leaves values null.
				values = sheetTable.getRowCount() > 0 ? sheetTable.getRowAsMap(0) : null;
			}

			@Override
			protected void done() {
				// createTearSheet gives no html and body tags, so they are added here.
				setHtml("<html><body>" + createTearSheet(values) + "</body></html>");
			}
		}.execute();
	}
}
