/*
 * Lays out a portfolio's summary panel: a grade widget for the professor summary vodel only, an
 * HTML highlight report in a titled web view at full width, and the use-cash checkbox docked at
 * the bottom. The report is built from the current portfolio page's backtest map and chart
 * sources.
 */
package eye.swing.pick;

import eye.client.service.stock.TickerTableModel;
import eye.page.stock.PortfolioPage;
import eye.page.stock.PortfolioSummaryForProfVodel;
import eye.page.stock.PortfolioSummaryVodel;
import eye.service.stock.report.TableReportService;
import eye.swing.CheckBoxView;
import eye.swing.Colors;
import eye.swing.common.graph.FxWebView;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.page.Env;

import java.awt.GridLayout;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class PortfolioSummaryView extends FilterSummaryView<PortfolioSummaryVodel> {

	public PortfolioSummaryView() {
	}

	@Override
	public void display() {
		setLayout(new MigLayout());
		setUI(Colors.editorUI.copy());
		// The grade belongs only to the professor variant, so it is added first, ahead of the
		// report.
		if (vodel instanceof PortfolioSummaryForProfVodel) {
			display((PortfolioSummaryForProfVodel) vodel);
		}
		FxWebView panel = new FxWebView();
		panel.setPreferredSize(null);
		panel.setHtml(createHighlightReport());
		EyePanel panel2 = new EyePanel(panel, new GridLayout());
		panel2.setBorder(new EyeTitledBorder("Summary"));
		add(panel2, new CC().width("100%"));
		add((CheckBoxView) render(vodel.useCash), new CC().dockSouth());

	}

	/**
	 * Assumes the active page is a PortfolioPage; any other page fails the cast with a
	 * ClassCastException.
	 */
	protected String createHighlightReport() {
		PortfolioPage page = (PortfolioPage) Env.getPage();
		TickerTableModel model = page.backtest.map
				.getSource();
		return TableReportService.get().createPortfolioHighlightTimeReport(
				page.backtest.chart.getSource(), model, Env.getPage().getSimpleLabel());
	}

	private void display(PortfolioSummaryForProfVodel vodel2) {
		add(render(vodel2.grade), new CC());
	}

}
