/*
 * Data service for the portfolio page, registered through the page's conf. load waits until the
 * page is ready and then fetches either a browsed portfolio, using the professor's requested id
 * and dates, or the user's own. Before an update is sent, a dirty strategy is expanded by the
 * server and attached to the record. saveGrade submits a grade under the "saveGrade" lock that
 * addLocks creates.
 */
package eye.page.stock;

import eye.service.EyeService;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;

import java.util.Map;

public class PortfolioDataService extends EditorDataService<PortfolioPage> {
	public static PortfolioDataService get() {
		return (PortfolioDataService) Env.getDataService();
	}

	@Override
	public void addLocks() {
		super.addLocks();
		// Lock named after the action that saveGrade submits.
		new EyeService.MyLock("saveGrade");
	}

	@Override
	public EyeRecord createUpdateRecord() {
		EyeRecord updateForm = super.createUpdateRecord();
		PortfolioPage port = (PortfolioPage) getPage();

		// Only a dirty strategy is sent to FormulaControl/expand; the expanded result is stored as
		// "expandedStrategy" next to the original.
		if (port.strategy.isDirty()) {
			EyeData expandedSrc = (EyeData) updateForm.get("strategy");
			EyeRecord formContent = new EyeRecord();
			formContent.set("strategy", expandedSrc);
			EyeRecord expFormResult = HttpConnectionService.get().put("FormulaControl/expand", formContent, null);
			updateForm.set("expandedStrategy", (EyeData) expFormResult.get("strategy"));
		}

		return updateForm;

	}

	public void load() {
		ready();

		// hold off until page is loaded.
		runLazy("init", new Runnable() {

			@Override
			public void run() {
				watch.report("start-load");
				PortfolioPage page = (PortfolioPage) getPage();

				// A professor view sends the port id and date range to browsePortfolio; everyone
				// else loads their own portfolio with no parameters.
				if (page.professor) {
					Map req = HttpConnectionService.createParams("id", page.requestedPort, "startDate",
							page.requestedStart, "endDate", page.requestedEnd);
					doLoad("browsePortfolio", req);
				} else {
					doLoad("loadPortfolio", null);
				}

			}

		});
	}

	public void saveGrade(Double value) {
		submitAction("saveGrade", null, HttpConnectionService.createParams("portId",
				Env.getPage().getRecordId(), "grade", value));
	}

	@Override
	protected void init() {
		super.init();
		// Prefix for this service's server actions.
		root = "PortfolioWorld/";

	}
}
