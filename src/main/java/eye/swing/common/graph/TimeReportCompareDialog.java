/*
 * Builds a non-modal dialog that lists saved versions of the current table report in a control
 * tree, so the user can compare against them. createContent keeps only the text after "<body>" in
 * the slave's report and hands it to the vodel. If the vodel finds no listings, it shows a
 * deferred message and builds nothing. Otherwise it registers the vodel with the current page,
 * renders it, and attaches a listener. On a PickFilterPage, that listener switches a clicked node
 * between its saved description and a table of position differences.
 */
package eye.swing.common.graph;

import eye.page.stock.PickFilterPage;
import eye.service.stock.report.TableReportService;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.transfer.EyeTable;
import eye.transfer.HtmlRepresenter;
import eye.util.StopWatch;
import eye.vodel.common.graph.TimeReportCompareVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;

/** allow user to compare against previously saved versions of the report */
public class TimeReportCompareDialog extends EyeDialog {
	TableReportSlave slave;

	public TimeReportCompareDialog(TableReportSlave slave) {
		this.slave = slave;
	}


	@Override
	protected JComponent createContent()
	{
		StopWatch watch = new StopWatch("time report", false);
		watch.report("start");
		final TimeReportCompareVodel vodel = new TimeReportCompareVodel();
		// The +6 skips the six characters of "<body>" itself. If the tag is absent, indexOf gives
		// -1 and the substring starts at index 5.
		vodel.currentReport = slave.report.substring(slave.report.indexOf("<body>") + 6);
		// Zero listings means there is nothing to compare with, so the message is queued through a
		// LazyAction and null is returned instead of content.
		if (vodel.addListings() == 0) {
			new LazyAction() {
				public void run() {
					SwingRenderingService.get().report("Must save at least one " +
							"other report to compare.");
				}
			};
			return null;
		}
		Env.getPage().add(vodel);
		setTitle("Compare against previous versions");
		setBannerText("Find a previous version of your "
				+ Env.getPage().getRecordType().label());
		setModal(false);
		watch.report("prepared");
		watch.report("listed");
		setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));
		final ControlTreeView view =
				(ControlTreeView) SwingRenderingService.get().renderVodel(vodel);
		// A new list is assigned here, so the listener added next is the only one in it.
		view.actionListeners= new ArrayList();
		view.actionListeners.add(new ControlTreeView.ActionNodeListener() {

			public void onFired(ControlNode node) {
				if (Env.getPage() instanceof PickFilterPage) {
					compareBacktestResults(node);
				}
			}

			protected void compareBacktestResults(ControlNode node) {
				TableReportService service = TableReportService.get();
				if (node instanceof TimeReportCompareVodel.CompareNode) {
					TimeReportCompareVodel.CompareNode node1 = (TimeReportCompareVodel.CompareNode) node;
					// Each click toggles the node. A click while details show restores the
					// fromFile text and clears the flag. Any other click sets the flag and builds
					// the difference table.
					if (node1.showingDetails) {
						String fromFile = node1.fromFile;
						view.toolTipBox.setText(fromFile);
						node1.setDescription(fromFile);
						node1.showingDetails = false;
						return;
					} else {
						node1.showingDetails = true;
					}
					// Every ".html" in the path is replaced, e.g. "/r/run1.html" becomes
					// "/r/run1/response.yyml.txt".
					String detailsPath = node1.file.getAbsolutePath().replace(".html", "/response.yyml.txt");
					File file = new File(detailsPath);
					// If the details file is missing, the flag is still set and nothing changes on
					// screen. The next click then restores the fromFile text.
					if (file.exists()) {
						EyeTable table = service.comparePositions(service.getCurrentBacktest(), file );
						HtmlRepresenter representer = new HtmlRepresenter();
						representer.formatter = new HtmlRepresenter.TickerFormatter();
						representer.h2("Position Differences." +
								"<br> Click again to revert to report view");
						representer.append(table);
						// The ticker formatter is active while the heading and table are appended.
						// It is swapped before toHtml renders the result.
						representer.formatter = new HtmlRepresenter.EyeTableFormatter();
						String html = representer.toHtml();
						view.toolTipBox.setText(html);
						node1.setDescription(html);
					}
				}
			}

		}
		);
		// The dialog offers only a "Done" button because the cancel button is hidden.
		okButton.setText("Done");
		cancelButton.setVisible(false);
		watch.report("ready");

		return view;

	}

	@Override
	protected boolean run() {
		return true;
	}


}
