/*
 * Shows the control tree with a search field on the left and, on the right, a heading plus a
 * tooltip box that, for monthly reports, sets the hovered report beside the vodel's current
 * report.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.PickFilterPage;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.vodel.common.graph.TimeReportCompareVodel;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class TimeReportCompareView extends ControlTreeView<TimeReportCompareVodel> {

	@Override
	public void displayToolTip(Color color, String label, String name, String tip) {
		if (toolTipBox==null) return;

		// Adding 6 skips past the six characters of <body>, so the table is inserted inside the
		// body; the tip is expected to contain that tag.
		if (tip.contains("Monthly")) {
			int i = tip.indexOf("<body>");
			String first = tip.substring(0, i + 6);
			String rest = tip.substring(i + 6);
            String title2 = Styles.Fonts.s3(label)+name;
        	String title =  Styles.Fonts.s3("Current Report");
			String head = first+"<table><tr><td>"+title2+"</td><td>"+title+"</td></tr>";
			String comp = head+"<tr><td>"+rest+"</td><td>"+vodel.currentReport + "</td></tr></table>";
            toolTipBox.setText(comp);
		} else {
			super.displayToolTip(color, label, name,  tip);
		}
	}

	@Override
	protected void fill() {
		EyePanel panel = new EyePanel(new BorderLayout());
		panel.add(searchPanel, BorderLayout.NORTH);
		panel.add(treeScroller, BorderLayout.CENTER);
		// The tree column is docked west, at least 300, preferably 40% and at most 400 pixels
		// wide.
		add(panel, new CC().growX().alignY("bottom").dockWest().width("300:40%:400"));
		String text;
		if (Env.getPage() instanceof PickFilterPage) {
			text = "<HTML><H1><font color=white>Compare Backtests <br/>Click to analyse the differences between positions</font></h1>" +
					" <font color='#dddddd'>Warning, this will take a few seconds and only work on newer saves...";
		} else text="<HTML>";
		add(new JLabel(text), new CC().cell(1,0));
		add(toolTipBox, new CC().cell(1,1).grow());
	}

}
