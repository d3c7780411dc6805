/*
 * Portfolio page that shows holdings, a backtest chart and an orders table. Users can delete
 * trades from the table. A professor flag, with a requested portfolio id and date range, switches
 * the page to a view-only browse: it picks the professor summary with a grade field and prefixes
 * the label with the date range. conf installs PortfolioDataService, and loadData either loads
 * record data already present or asks that service to fetch the portfolio. The browse fields are
 * copied in newInstance so copies load the same view.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.OrderService;
import eye.swing.PageWorker;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.LinkedEyeMap;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.event.ClickVodelEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.Date;
import java.util.concurrent.Future;

public class PortfolioPage extends HasWatchMapPage<FilterSummaryVodel> {

	// browsing parameters used when a professor views a portfolio
	public boolean professor;
	/**
	 * Portfolio id sent to the server when professor is true.
	 */
	public long requestedPort;

	public Date requestedStart;
	public Date requestedEnd;

	// GUI components
	public OrderVodel editOrder;
	public TableVodel orders;

	@Override
	public void doFirstUpdate(Future updateFuture) {
	}

	public PortfolioPage() {
		setLabel(BrokerageService.get().getPortName());
		dataPath = "Holding";

	}

	@Override
	public void neverBuy(String ticker) {
	}

	@Override
	public PageVodel newInstance() {
		// Copies the browse fields onto the new instance so it loads the same portfolio and range.
		PortfolioPage copy = (PortfolioPage) super.newInstance();
		copy.professor = professor;
		copy.requestedPort = requestedPort;
		copy.requestedEnd = requestedEnd;
		copy.requestedStart = requestedStart;

		return copy;
	}

	@Override
	public void onLoadRecord() {

		// Cleared on load; isDirty below also always returns false.
		setDirty(false);
		setOutOfDate(false);

		// signals that the loading stage is completed.
		pageWatch.report("Loading done", false);

		if (professor) {
			assert requestedStart != null;
			assert requestedEnd != null;

			// For example, the label gains the formatted requested start and end dates in front of
			// the portfolio name.
			setLabel(DateUtil.format(requestedStart, requestedEnd) + " " + getLabel());

			// no editing abilities for prof, only view.
		}

		assert EqClientAuthService.get().isReady();
		assert EqClientAuthService.get().myAccount != null : "" + EqClientAuthService.get().hashCode() + " "
				+ "Auth service instance to load";

	}

	@Override
	public EyeType getRecordType() {
		return EyeType.portfolio;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isInPast() {
		return false;
	}

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		env.setDataService(new PortfolioDataService());
		
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();

		// Each row is shown as the handle OrderService builds from its order-id and the table.
		orders = add(new TableVodel("orders") {
			@Override
			public String getValueAsHtml() {
				LinkedEyeMap content = (LinkedEyeMap) getValue();
				Object id = content.require("order-id");
				return OrderService.get().toHandle(id, orders.getSource().getTable());

			}
		});
		ButtonVodel button = new ButtonVodel("Delete Trade", new ClickVodelEvent.ClickVodelHandler() {

			@Override
			public void onVodelClick(ClickVodelEvent event) {

				// Students only get an explanation; the deletion happens only for other accounts.
				if (EqClientAuthService.get().isStudent()) {
					ServiceEnv.report(
							"<HTML>Sorry, students may not delete trades. <br>If you must delete a trade, you will need "
									+ "to share your portfolio with a professor or TA, "
									+ "and he/she will be able to delete the trade for you");
				} else {
					// The id is read on the UI thread before the worker starts.
					long oldId = (Long) orders.getValue().require("order-id");

					// Deletes in the background; done reports afterwards that the page does not
					// refresh by itself.
					new PageWorker() {

						@Override
						protected void doInBackground() {
							SimBrokerageService.get().deleteOrder(oldId);

						}

						@Override
						protected void done() {
							ServiceEnv.report("Deleted order, you must manually update to see changes.");
						}

					};
				}

			}
		});
		orders.rowButtons.add(button);

		backtest.chart.setType("PortfolioChart");
		// Turns off the chart's own fetching and fixes its range from 1990 to today.
		backtest.chart.allowDataFetch = false;

		backtest.chart.range.setValue(new Date("1/1/1990"), DateUtil.getPureDate());

		orders.usePopup = true;
		orders.setType("OrderTable");

	}

	@Override
	protected FilterSummaryVodel createSummary() {

		// Depends on professor being set before the summary is created.
		if (professor) {
			return new PortfolioSummaryForProfVodel();
		} else {
			return new PortfolioSummaryVodel();
		}

	}

	@Override
	public TickerMapVodel getPrimaryTickers() {
		return backtest.map;
	}

	@Override
	protected void loadData() {
		wizard = null;

		// Record data already on the page is loaded directly; otherwise the data service fetches
		// it.
		if (recordData != null) {

			Env.getDataService().doLoad(recordData);
		} else {

			PortfolioDataService.get().load();
		}

	}
}
