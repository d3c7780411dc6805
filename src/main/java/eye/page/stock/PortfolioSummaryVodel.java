/*
 * Read-only portfolio summary with overview and summary tables and a checkbox that controls
 * whether cash is ignored in backtests.
 */
package eye.page.stock;

import eye.vodel.VodelUtil;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.TableVodel;

/**
 * create stats summary with minimal user editing
 */
public class PortfolioSummaryVodel extends FilterSummaryVodel {

	public TableVodel overview;
	public TableVodel summary;

	public CheckBoxVodel useCash;

	public PortfolioSummaryVodel() {
		super("Analytics for your portfolio");
		labelBox.setReadOnly(true);
		description.setReadOnly(true);

		overview = add(new TableVodel("overview"));
		overview.usePopup = false;

		summary = add(new TableVodel("summaryTable"));
		summary.usePopup = false;

		// Stored under "meta-ignore-cash", so checked means cash is excluded even though the field
		// is named useCash. It is saved lazily and is not local.
		useCash = add(new CheckBoxVodel("meta-ignore-cash", "Ignore Cash during backtest?"));
		useCash.setToolTip(
				"<HTML>During Backtesting, should the cash in the portfolio be counted during performance analysis?");
		useCash.setLocal(false);
		VodelUtil.addLazySave(useCash);

	}

}
