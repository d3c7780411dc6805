package eye.swing.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.swing.common.OptionButton;
import eye.transfer.EyeTableModel;
import eye.vodel.common.TextBoxVodel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Button that picks one of the lines of a time chart into a text box vodel. The options are
 * gathered anew by addTerms each time the button is pressed. A vodel without a value starts at the
 * S&P 500, or else at the chart's first scaled line.
 */
@SuppressWarnings("serial")
public abstract class TimeButton extends OptionButton {

	/** the slave that uses the choice, or null */
	protected final TimeChartSlave slave;

	protected final TimeChartView view;

	/** heads the pick dialog and the tooltip */
	protected final String prefix;

	public TimeButton(TextBoxVodel vodel, TimeChartSlave slave, String prefix, TimeChartView view) {
		this.vodel = vodel;
		this.slave = slave;
		this.prefix = prefix;
		this.view = view;
		// Empty until addTerms fills it on a press.
		options = new ArrayList<String>();
		setToolTipText(prefix);
		// A default is not a user change, so it is set with false. With no default the value stays
		// null and no label is shown.
		if (vodel.getValue() == null) {
			vodel.setValue(getDefaultOption(), false);
		}
		if (vodel.getValue() != null) {
			updateLabel();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Gathered on each press, so the options follow the chart's current columns.
		addTerms();
		new PickDialog() {
			@Override
			protected JComponent createContent() {
				JComponent content = super.createContent();
				// The title is set while the content is built, with the prefix as the dialog
				// heading.
				setTitle(prefix);
				return content;
			}
		}.display();
	}

	/** fills options */
	protected abstract void addTerms();

	/** adds the scaled columns of the chart's table, the lines shown as returns */
	protected void addScaledVars() {
		TimeTableModel source = view.vodel.getSource();
		for (int c = 0; c < source.getColumnCount(); c++) {
			if (source.isScaled(c)) {
				options.add(source.getColumnName(c));
			}
		}
	}

	/** the chart's benchmark or the S&P 500 when the chart has it, else its first scaled line, else null */
	protected String getDefaultOption() {
		TimeTableModel source = view.vodel.getSource();
		// Benchmarks come from the table's benchmarkColumnNames entry; only the first is used, and
		// only if the chart has that column.
		List<?> benchmarks = source.getTable() == null ? null : (List<?>) source.getTable().get("benchmarkColumnNames");
		if (benchmarks != null && !benchmarks.isEmpty() && source.containsColumn((String) benchmarks.get(0))) {
			return (String) benchmarks.get(0);
		}
		// SPY is used only when it is a column of the chart.
		if (source.containsColumn("SPY")) {
			return "SPY";
		}
		for (int c = 0; c < source.getColumnCount(); c++) {
			if (source.isScaled(c)) {
				return source.getColumnName(c);
			}
		}
		return null;
	}

	@Override
	protected String getOptionLabel(String option) {
		TimeTableModel source = view.vodel.getSource();
		// A chart column shows the chart's own label; any other option a label formatted from its
		// name.
		if (source.containsColumn(option)) {
			return source.getColumnLabel(source.findColumn(option));
		}
		return EyeTableModel.formatColumnLabel(option);
	}
}
