/*
 * A time button that picks the benchmark series for a time chart. A chosen answer is stored in a
 * text vodel, and the chart is asked to update. The label shows the choice as "vs." followed by
 * the formatted column name.
 */
package eye.swing.common.graph;

import eye.transfer.EyeTableModel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class BenchmarkSelectButton extends TimeButton {

	/**
	 * Uses the benchmark vodel of the chart's own TimeChartVodel; the second constructor accepts
	 * any text vodel.
	 */
	public BenchmarkSelectButton(final TimeChartSlave slave2) {
		super(((TimeChartVodel)slave2.view.vodel).benchmark, slave2, "compare with ", slave2.view);
	}

	public BenchmarkSelectButton(final TimeChartSlave slave2, final TextBoxVodel bechmarkVodel) {
		super(bechmarkVodel, slave2, "Returns", slave2.view);
	}

	@Override
	public boolean run(final String answer) {
		vodel.setValue(answer, false);
		if (slave != null) {
			this.slave.triggerUpdate();		
		}
		return true;
	}

	@Override
	protected void addTerms() {
		options = new ArrayList<>();
		addScaledVars();
	}

	@Override
	protected void updateLabel() {
		setText("<HTML>vs. <b>" + EyeTableModel.formatColumnLabel(vodel.getValue()));
	}
}
