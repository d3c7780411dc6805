/*
 * Shows a time chart's data as an EyeTableWidget inside this slave. The first call to update
 * builds the widget through onDataInit. Every call to update then installs a fresh model from
 * createTableModel and calls updateDisplayColumns, both of which subclasses may override. The
 * widget's own column update gives each column a header renderer that colours some identifier
 * prefixes, and fixes the widths of some known columns.
 */
package eye.swing.common.graph;

import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.common.DataSlave;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.collection.ListUtil;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.layout.CC;

/** Show a EyeTableWidget to support IsTableSlave interface */
public class TimeTableSlave extends TimeChartSlave implements DataSlave.IsTableSlave {
	protected EyeTableWidget tableWidget;

	public TimeTableSlave(TimeChartView view, String label, String icon) {
		super(view,label, icon);
	}
	public TimeTableSlave(TimeChartView view)
	{
		// The label is the vodel's label plus " Table", e.g. "Prices" becomes "Prices Table".
		super(view, view.vodel.getLabel() + " Table", "table-icon");
	}

	@Override
	public EyeTableWidget getTableWidget() {
		return tableWidget;
	}


	public void update() {
		// A null widget means onDataInit has not run yet, so the widget is built before a model is
		// set on it. On that first call createTableModel therefore runs twice.
		if (tableWidget == null) {
			onDataInit();
		}

		EyeTableModel tableModel = createTableModel();
		tableWidget.setModel(tableModel);
		updateDisplayColumns();
	}

	/** default action is simply view table **/
	protected EyeTableModel createTableModel() {
		return view.vodel.getSource();
	}

	protected void updateDisplayColumns() {
	}

	protected MigPanel customizeHeader(MigPanel header) {
		// The reload button, docked east, exists only when DEBUG is set. It reruns update on this
		// slave.
		if (DEBUG) {
			header.add(new EyeButton("reload") {
				public void actionPerformed(ActionEvent e) {
					TimeTableSlave.this.update();
				}
			}, new CC().dockEast());

		}
		return header;
	}

	/** use table model of underlying chart */
	protected EyeTableModel getSource() {
		return view.getVodel().getSource();
	}

	@Override
	protected void onDataInit() {
		dock.removeScroller();
		EyeTableModel tableModel = createTableModel();
		// The widget is built on the current model, with the name of column 0 as its last
		// argument.
		tableWidget = new EyeTableWidget(tableModel, null, null, tableModel.getColumnName(0)) {
			@Override
			protected void updateDisplayColumns() {
				super.updateDisplayColumns();
				TableColumnModel columnModel = getBodyTable().getColumnModel();
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn col = columnModel.getColumn(i);
					// Column identifiers must be non-null Strings: the cast needs a String, and a
					// switch on a null String throws NullPointerException.
					String column = (String) col.getIdentifier();
					// Each column gets its own renderer instance, so a colour set for one header
					// stays on that header.
					col.setHeaderRenderer(new TermHeaderRenderer());
					switch (column) {

						case "Ticker":
							// Widths go through Sizes.scale. Columns not named in this switch keep
							// their default width.
							col.setPreferredWidth(Sizes.scale(80));
							break;

						case "Company":
						case "Sector":
						case "Industry":
							col.setPreferredWidth(Sizes.scale(130));
							break;
					}

				}
			}
		};
		// getHiddenColumns returns an empty list, so no column is hidden.
		tableWidget.setHiddenColumns(getHiddenColumns());



		customizeHeader(tableWidget.header);
		content = tableWidget;

		add(content);
	}

	public class TermHeaderRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			String id = (String)value;
			String label = TermVodel.getLabel(id);
			setText( label);
			// "plot_" headers are grey and "affirm_" or "assert_" headers are red, each with the
			// label as tooltip. Any other header has its tooltip cleared.
			if (id.startsWith("plot_")){
				setForeground(Color.gray);
				setToolTipText (label);
			}
			else if (id.startsWith("affirm_") || id.startsWith("assert_")) {
				setForeground(Colors.redText);
				setToolTipText(label);
			} else {
				setToolTipText(null);
			}
			return this;
		}
	}

	private List<String> getHiddenColumns() {
		List<String> columns = ListUtil.create();
		return columns;
	}

	/**
	 * No action is taken here when there are no results.
	 */
	@Override
	protected void noResults() {
	}

	/**
	 * Nothing is done on switching to this slave.
	 */
	@Override
	protected void onSwitch() {
	}
}
