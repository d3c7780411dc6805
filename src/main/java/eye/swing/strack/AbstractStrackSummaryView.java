package eye.swing.strack;

import eye.page.stock.StrackSummaryVodel;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * Summary of a page that trades one security: its name and description, the security, what to
 * hold while the security is sold, the benchmarks and the plot panel of the results chart.
 */
public abstract class AbstractStrackSummaryView<V extends StrackSummaryVodel> extends PageSummaryView<V> {

	/** the tickers the results are compared against */
	protected JComponent createBenchmarks() {
		MigPanel benchmarks = new MigPanel(new LC().fillX().insets("0"));
		benchmarks.setOpaque(false);
		benchmarks.setBorder(new EyeTitledBorder("Compare against"));
		benchmarks.add(renderChild(vodel.benchmarks), new CC().growX());
		return benchmarks;
	}

	@Override
	protected void doLayoutSummary() {
		super.doLayoutSummary();
		MigPanel trading = new MigPanel(new LC().fillX().flowX().alignX("center"));
		trading.setOpaque(false);
		// A grid of two columns: the security alone in column 0 at a fixed width of 650; column 1
		// stacks the alternative, benchmarks and plot panel in rows 0 to 2.
		trading.add(renderChild(vodel.sec), new CC().cell(0, 0).alignX("left").alignY("top").width("650"));
		trading.add(renderChild(vodel.alternative), new CC().cell(1, 0).alignX("left"));
		// At least 400 pixels wide, at most 600.
		trading.add(createBenchmarks(), new CC().cell(1, 1).alignX("left").width("400px::600"));
		trading.add(renderChild(vodel.plotPanel), new CC().cell(1, 2).alignX("left").width("400px::600"));
		// The block takes a row of its own below the summary, spanning every column, centered.
		children.add(trading, new CC().newline().spanX().alignX("center").gapTop("10"));
	}

}
