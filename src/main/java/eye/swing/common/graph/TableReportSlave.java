/*
 * Shows the time chart's data as an HTML report in an embedded web view, with a toolbar to save,
 * compare, pick a benchmark and export. Each update rebuilds the header, regenerates the report
 * from the time table model and the current page's backtest positions, and pushes the HTML into
 * the view. The latest HTML is kept in report, so the toolbar buttons act on what was last
 * generated.
 */
package eye.swing.common.graph;

import eye.page.stock.FilterPage;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PortfolioPage;
import eye.page.stock.StrackPage;
import eye.service.ServiceEnv;
import eye.service.stock.report.TableReportService;
import eye.swing.EyeButton;
import eye.swing.Styles;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Date;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class TableReportSlave extends TimeChartSlave {

	public FxWebView reporter;

	private EyePanel header;

	public String report;

	TableReportSlave(TimeChartView view) {
		super(view, view.vodel.getLabel() + " Report", "report-icon");
		DEBUG = false;
	}

	/**
	 * On pick-filter and portfolio pages the backtest map can adjust its time range before
	 * updateReport reads its source as positions.
	 */
	public void maybeUpdatePositions() {
		if (Env.getPage() instanceof PickFilterPage || Env.getPage() instanceof PortfolioPage) {
			FilterPage page = (FilterPage) Env.getPage();
			page.backtest.map.checkForTimeAdjust();
		}
	}

	public String updateReport() {
		return updateReport(null);

	}

	/**
	 * date is passed through to the report service. A model with a single row gives a fixed No
	 * Data page. StrackPage is tested before FilterPage: the first gets a note that returns are
	 * not yield adjusted, the second a note that they are, and any other page an empty disclaimer.
	 */
	public String updateReport(String date) {
		maybeUpdatePositions();
		if (model.getRowCount() == 1) {
			report = "<html><body><h1>No Data</h1></body></html>";
		} else {
			EyeTableModel positions = null;
			if (Env.getPage() instanceof FilterPage) {
				positions = ((FilterPage) Env.getPage()).backtest.map.getSource();
				// an empty source means there are no positions to report
				if (positions.getRowCount() == 0) {
					positions = null;
				}
			}
			String disclaimer = null;
			if (Env.getPage() instanceof StrackPage) {
				disclaimer = "<BR><br><p>"
						+ Styles.Fonts
								.emitHtml(
										14,
										"* In order to match stock charts on Yahoo finance, Google etc. returns are <B>NOT </B> yield adjusted </p>",
										"#4d0026");
			} else if (Env.getPage() instanceof FilterPage) {
				disclaimer = "<BR><br><p>"
						+ Styles.Fonts.emitHtml(14,
								"*  Returns are yield adjusted </p>", "#264d00");
			} else {
				disclaimer = "";
			}

			report = TableReportService.get().createTimeReport(model, new Date(model.getFirstDate()),
					new Date(model.getLastDate()),
					positions, view.vodel.getBenchmarkIndex(),
					date, disclaimer);
		}
		return report;
	}

	@Override
	protected void init() {

		dock.removeScroller();
		setLayout(new MigLayout((MigPanel.layoutLC())));

		// The web view is created once here and re-added on every update, so the same instance
		// survives each header rebuild.
		reporter = new FxWebView();
	}

	@Override
	protected void update() {
		// Everything is removed first because createHeader adds a new set of toolbar components on
		// every call.
		removeAll();
		setLayout(new MigLayout((MigPanel.layoutLC().fill())));
		createHeader();
		add(reporter, new CC().grow());

		// Each guard reports to the admin and returns before a report is generated or sent to the
		// web view.
		if (view == null) {
			ServiceEnv.adminReport("Why do we not have a view?");
			return;
		}
		if (view.vodel == null) {
			ServiceEnv.adminReport("Why do we not have a vodel?");
			return;
		}
		if (!view.vodel.isLive()) {
			ServiceEnv.adminReport("Why do we have a dead vodel?");
			return;
		}
		updateReport();
		reporter.action(report);

	}

	private void createHeader() {
		sharedWrapper = new EyePanel(view.shared);
		header = TickerMapView.createDefaultToolbar(sharedWrapper);
		add(header, new CC().dockNorth().growX());

		if (DEBUG) {
			header.add(new EyeButton("reload") {
				@Override
				public void actionPerformed(ActionEvent e) {
					TableReportSlave.this.update();
				}
			}, new CC().dockEast());
		}
		// Save writes the last generated report as it stands; it does not regenerate it.
		header.add(new EyeButton("save") {
			@Override
			public void actionPerformed(ActionEvent e) {
				TableReportService.get().saveTimeReport(report);
			}
		}, new CC().dockEast());

		header.add(new EyeButton("compare") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new TimeReportCompareDialog(TableReportSlave.this).display();
			}
		}, new CC().dockEast());
		header.add(new BenchmarkSelectButton(this), new CC().dockEast());
		header.add(new JLabel(" "), new CC().dockEast());

		// Export saves the same report and opens the saved file in the browser through its file
		// URL; a malformed URL is only logged.
		header.add(new EyeButton("export") {
			@Override
			public void actionPerformed(ActionEvent e) {
				File file = TableReportService.get().saveTimeReport(report);
				try {
					BrowserUtil.launch(file.toURI().toURL().toString());
				} catch (MalformedURLException e1) {
					Log.severe(e1);
				}
			}
		}, new CC().dockWest());
	}
}
