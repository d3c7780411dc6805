/*
 * Modal step in front of a backtest: it shows a loading indicator, a warning and a grid
 * summarising the page's trading rules, then either starts the run at once or waits for the user.
 * createContent builds nothing when S.root.shouldStart(true) fails, reporting the page's
 * validation error or a concurrent-run message instead. When the chart is already rendered it
 * calls run() straight away; otherwise it adds the chart's date-range editor and the button reads
 * Run. The first run() starts the backtest through the view and keeps the dialog open; the next
 * one hands the work to the view's background prompt.
 */
package eye.swing.stock;

import eye.page.stock.BacktestVodel;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.RefVodel;
import eye.page.stock.TradingRulesVodel;
import eye.service.ServiceEnv;
import eye.swing.Colors;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.DateRangeView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.NumberUtil;
import eye.util.swing.EyeLabel;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;

import java.awt.Cursor;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class BacktestDialog extends EyeDialog {

	public BacktestView view;
	/**
	 * Set by the first run(); later OK presses then offer the background option instead of
	 * starting another backtest.
	 */
	boolean started;
	JLabel loading;
	/**
	 * Only set when the chart had not been rendered, so run() skips the range update when the
	 * editor was never shown.
	 */
	DateRangeVodel dateRange;
	
	public BacktestDialog(BacktestView view) {
		this.view = view;
	}

	@Override
	public void callCancel() {
		view.cancel();
		S.root.setPreparingUpdate(false);
		super.callCancel();
	}
	
	@Override
	public void cleanup() {
		super.cleanup();

	}

	@Override
	protected JComponent createContent() {

		setTitle("Backtest");

		loading = new JLabel(ImageUtil.getIcon("lib/images/loading.gif"));

		new MigPanel();
		// TODO this panel is now a BUNCH of "cur" references. If I want
		// it reusable I'll have to pass this panel into the ReportServices.
		MigPanel panel = new MigPanel(MigPanel.layoutLC()
				.height("400px")
				.width("700px").fill());
		cur = panel;
		panel.setUI(Colors.editorUI.copy());
		panel.north(loading);
		panel.north(new EyeLabel()
		.text("<HTML> <b> WARNING </b> Backtesting can be slow. " +
				"Use the <b>Run in background </b> option if you want to continue working while waiting for your backtest. " +
				"<br/>" +
				"WARNING: If you leave your current page, the backtest is still aborted"));

		// add local report information
		// (specifics of the trading rules)
		addReport(panel);

		BacktestVodel vodel = view.vodel;
		// Bail out before any backtest starts: report why, release the dialog and return no
		// content.
		if (!S.root.shouldStart(true)) {
			String error = Env.getPage().validate();
			if (error != null) {
				ServiceEnv.report(error);
			}
			else {
				ServiceEnv.report("two backtests/updates started at once, try again");
			}
			cleanup();
			return null;
		}

		if (vodel.chart.isRendered()) {
			okButton.setText("Run in background");
			// update
			run();
		}
		else {
			dateRange = ((BacktestVodel) view.vodel).chart.range;
			DateRangeView dreng = (DateRangeView) SwingRenderingService.get().ensureWidget(dateRange);
			panel.add(new EyePanel(dreng, dateRange.getLabel()), new CC().dockSouth());
			okButton.setText("Run");
			loading.setVisible(false);
		}
		return panel;
	}

	@Override
	protected boolean run() {
		S.setEditor(null);  // highjack the keyboard for the dialog
		if (!started) {
			loading.setVisible(true);
			// Pushes edits from the date-range editor into the chart's range before the request is
			// built, and only when something changed.
			if (dateRange != null && dateRange.isDirty()) {
				dateRange.replaceDataRange();
			}
			setCursor(Cursor.getPredefinedCursor(
					Cursor.WAIT_CURSOR));
			view.callBacktest();
			// don't dispose
			started = true;
			okButton.setText("Run in background");
			// Returning false keeps the dialog and its loading indicator up while the request
			// runs.
			return false;
		}
		else {
			view.runInBackground("Run your backtest in background?");
		}
		return true;
	}


	private void addReport(MigPanel cur) {
		// Three rows of two cells: four rule labels, then max holdings and trading costs, so each
		// branch below adds exactly one component.
		EyePanel report = new EyePanel(new GridLayout(3,2));
		report.setBorder(new EyeTitledBorder("Trading Rules"));
		cur.addLine(report);
		TradingRulesVodel tr = ((FilterPage)Env.getPage()).trading;

		emitBox(tr.rebalance, "Custom Rebalance", report);
		emitBox(tr.stopLoss, "No Stop Loss", report);
		emitBox(tr.tradingModel, "No Trading Model", report);
		emitBox(tr.stopGain, "No Stop Gain", report);
		
		if (tr.maxHoldings.getValue() != null &&
				tr.maxHoldings.getValue() > 0) {
			report.add(new JLabel("Max Holdings:" + tr.maxHoldings.getValue()));
		}
		else {
			// An empty label still fills the holdings cell so the costs label keeps its grid
			// position; null, zero or negative limits land here.
			report.add(new JLabel());
		}
		
		JLabel costs = new JLabel();
		Double cost = tr.tradingCost.getValue();
		if (cost != null && cost != 0) {
			costs.setText("Trading costs:" + NumberUtil.formatAsPercent(cost));
		}
		else {
			costs.setText("No Trading Costs");
		}
		report.add(costs);
	}

	/**
	 * Unset rules show the fallback text with the vodel's instructions as tooltip; set ones show
	 * the reference's label with its description as an HTML tooltip. The value is fetched up front
	 * but read only in the non-empty branch.
	 */
	private void emitBox(RefVodel vodel, String defaultLabel,
			EyePanel report) {
		EyeRef stop = vodel.getValue();
		String label;
		String blurb;
		if (vodel.isEmpty()) {
			label = defaultLabel;
			blurb = vodel.getInstructions();
		}
		else {
			label = stop.getLabel();
			blurb = "<HTML>" + stop.getPrettyDescription();
		}
		JLabel comp = new JLabel(label);
		comp.setToolTipText(blurb);
		report.add(comp);
	}
}
