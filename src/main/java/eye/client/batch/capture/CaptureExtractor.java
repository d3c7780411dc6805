/*
 * Captures a backtest chart over three trailing windows ending at end (three months, one year,
 * five years) and writes chart and bar-chart JPEG screenshots plus one HTML report per window. It
 * also builds an HTML summary table and a summary record with one entry per window.
 * captureBacktest prepares the view and a fresh summary record. doExtract shows the chart docks
 * and defers the captures to a LazyAction. createSummary must run before any capture, because emit
 * appends to the buffer it creates.
 */
package eye.client.batch.capture;

import eye.client.batch.Extractor;
import eye.page.stock.BackChartView;
import eye.page.stock.BacktestVodel;
import eye.service.stock.report.DailyStory;
import eye.service.stock.report.FinanceUtil;
import eye.service.stock.report.TableReportService;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.common.graph.TimeBreakdownSlave;
import eye.swing.common.graph.TimeChartView;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class CaptureExtractor extends Extractor {

	/**
	 * HTML summary buffer, created in createSummary; until then any emit call throws
	 * NullPointerException.
	 */
	private StringBuilder summaryDiv;

	public void captureBacktest() {
		// A fresh record per backtest, so entries added by createSummaryEntry belong only to this
		// run.
		this.summary = new EyeRecord();
		backtestView.displayBacktest();
		final BackChartView backChart = (BackChartView) ((BacktestVodel) backtestView.vodel).chart.getWidget();

		backtestView.chartDock.screenshot = new Callable<JComponent>() {
			@Override
			public JComponent call() throws Exception {
				Log.warning("Is this ever called?");
				return backChart.configureForScreenshot();
			}
		};
		Env.getPage().setInitialDocks("Overview Backtest");
	}
	
	@Override
	public void doExtract() {
		TimeChartView widget = (TimeChartView) ((BacktestVodel) backtestView.vodel).chart.getWidget();
		widget.supressLowerPanel = true;
		TimeBreakdownSlave breakdownSlave = widget.breakdownSlave;
		// Both frames are shown so the components are showing when doCapture later asserts
		// isShowing on the chart.
		S.docker.showFrame(breakdownSlave.dock);
		S.docker.showFrame(widget.getDock());
		// Runs after the docks appear, in order: each window, then the closing tag, finishExtract
		// and the summary.html save; any Throwable goes to job.handleException.
		new LazyAction() {
			public void run() {
				try {

					doCapture("-3m", DateUtil.addMonths(end, -3), end);
					doCapture("-1y", DateUtil.addYears(end, -1), end);
					doCapture("-5y", DateUtil.addYears(end, -5), end);
					// Closes the table opened in createSummary; each window that was not skipped
					// added one row before this.
					emit("</table>");
					finishExtract();
					FileUtil.save(new File(path + "summary.html"), summaryDiv.toString());
				} catch (Throwable e) {
					job.handleException(CaptureExtractor.this, e);
				}
			}

		};
	}

	/**
	 * Wraps the page label, the date range and the matching chart image in a table, lets the
	 * report slave fill it in, and saves it; suffix "-1y" references chart-1y.jpg and saves
	 * report-1y.html.
	 */
	public void saveReport(String suffix, Date beginDate, Date endDate) {
		String head = "<table id='backtest-data'><tr><td><h3>" + page.getLabel() + "<br> <br>"
				+ DateUtil.format(beginDate, endDate) + "</h3></td><td width=65%>";
		String body = head + "<img width = 95% src=\"./chart" + suffix + ".jpg\"/> </td></tr></table>";
		String report = backtestView.chart.reportSlave.updateReport(body);
		FileUtil.save(new File(path + "report" + suffix + ".html"), report);
	}

	@Override
	protected void createSummary() {
		try {
			super.createSummary();
			 
			
			summaryDiv = new StringBuilder();
			// The header columns match, in order, the three cells that createSummaryEntry emits
			// after its link cell.
			emit("<div class='backtest-data'> <h3> Backtest as of ", new Date(), "</h3><table class='data-table'><tr>"
					+ "<th/> <th title='vs. S&P500'>alpha <span style='color:#33333'>(annualized)</span></th>"
					+ "<th>beta</th><th title='vs. S&P500'>%Months Outperformed</th>  </tr>");
		} catch (Throwable e) {
			// Failures are only logged, so extraction continues even if the summary buffer was not
			// created.
			Log.warning(e);
		}
	}

	private void createSummaryEntry(String suffix, Date beginDate, Date endDate) {
		EyeData data = new EyeData(suffix);
		data.set("begin", beginDate);
		data.set("end", endDate);

		DailyStory timeReportGeoStory = TableReportService.get().timeReportGeoStory;
		double alpha = timeReportGeoStory.getAlpha();
		data.set("alpha", alpha);

		String alphaText; 
		// Only a positive alpha gets an annualized value; zero or negative alpha shows "< -100%"
		// and stores the string "0" as alpha-annual.
		if (alpha > 0) {
			double convertGeoToPercent = FinanceUtil.convertGeoToPercent(timeReportGeoStory.getAnnualizedAlpha());
			data.set("alpha-annual", convertGeoToPercent);
			alphaText = NumberUtil.formatAsPercent(convertGeoToPercent);
		}else {
			alphaText = "< -100%";
			data.set("alpha-annual", "0");
		}

		double beta = timeReportGeoStory.getBeta();
		data.set("beta", beta);

		data.set("report", "report" + suffix + ".html");

		((List) summary.require("entries")).add(data);

		// now create the HTML version of this
		emit("<tr><td><a href='REPORT_URL/" + page.getRecordId() + "/report" + suffix + ".html' title='see report from ", DateUtil
				.format(beginDate, endDate)
				+ "'>" + suffix.replace("-", "") + " backtest   </a></td>");
		// Cells follow the header order: alpha text, beta, then percent of months beaten. The link
		// text drops the dash, so "-3m" reads "3m backtest".
		emitCell(alphaText);
		emitCell(beta);
		emitCell(TableReportService.get().timeReportSummaryStory.getPercentBeat());
		emit("</tr>");

	}

	private void doCapture(String suffix, Date beginDate, Date endDate) {
		// A window that starts before the chart's history is skipped entirely: no images, report
		// or summary row. With two years of history, only -5y is skipped.
		if (beginDate.before(start)) {
			Log.config(ObjectUtil.format("This backchart starts on ", start, " so can't include ", beginDate), "capture");
			return;
		}
		// Must run on the Swing event thread, as the LazyAction in doExtract arranges.
		assert SwingUtilities.isEventDispatchThread();
		File file = new File(path + "chart" + suffix + ".jpg");
		TimeChartView widget = (TimeChartView) ((BacktestVodel) backtestView.vodel).chart.getWidget();

		if (((BacktestVodel) backtestView.vodel).chart.getWidget() == null) {
			Log.warning("Chart is not initialized for " + path + DateUtil.format(beginDate, endDate));
			return;
		}
		widget.chart.setLazyRenderingThreshold(Integer.MAX_VALUE);
		// Narrows the chart to this window before the screenshot.
		widget.chart.setRange(beginDate, endDate, true);

		widget.validate();
		widget.verifyChartAvailable();
		JComponent chartComponent = widget.configureForScreenshot();

		assert chartComponent.isVisible() && chartComponent.isShowing() && chartComponent.getComponentCount() > 0;
		chartComponent.validate();
		ScreenshotUtil.captureExternal(chartComponent, file);

		// capture the bar chart
		TimeBreakdownSlave breakdownSlave = widget.breakdownSlave;
		// Refreshes the bar chart for the new range before capturing it.
		breakdownSlave.triggerUpdate();
		JComponent barComponent = breakdownSlave.configureForScreenshot();
		barComponent.validate();
		ScreenshotUtil.captureExternal(barComponent, new File(path + "bar" + suffix + ".jpg"));

		// Runs after the screenshots, because the saved report references the chart image for this
		// suffix.
		saveReport(suffix, beginDate, endDate);

		createSummaryEntry(suffix, beginDate, endDate);

	}

	private void emit(Object ... parts) {
		summaryDiv.append(ObjectUtil.format(parts));
	}

	/**
	 * The value array passes straight through as emit's varargs.
	 */
	private void emitCell(Object...value) {
		emit("<td>");
		emit(value);
		emit("</td>");
	}

}
