package eye.swing.table;

import com.google.common.collect.Multimap;
import com.jidesoft.grid.SortableTable;

import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.layout.LC;

/**
 * The program's table: a sortable table over an EyeTableModel, under a header bar for buttons.
 * Columns are known by their names; they show the model's labels, and can be hidden, sized and
 * given renderers by name. The key column, which names a row, always shows, and first; columns
 * of one group are kept side by side.
 */
public class EyeTableWidget extends EyeBorderPanel {

	/** shows the epoch milliseconds of a Date column as dates */
	private static final TableCellRenderer DATES = new DefaultTableCellRenderer() {
		@Override
		protected void setValue(Object value) {
			// Used only for Date columns that have no renderer set by name.
			setText(EyeType.Date.format(value));
		}
	};

	/** the bar above the table, for buttons and other controls */
	public final MigPanel header;

	private final SortableTable table;
	private EyeTableModel model;
	private final String keyColumn;
	private final Multimap<String, String> groups;
	/**
	 * The settings are kept by column name, so they survive setModel and every rebuild of the
	 * columns.
	 */
	private final Set<String> hidden = new HashSet<String>();
	private final Map<String, Integer> widths = new HashMap<String, Integer>();
	private final Map<String, TableCellRenderer> renderers = new HashMap<String, TableCellRenderer>();

	/**
	 * @param hidden columns not to show, or null
	 * @param groups column names by group, or null
	 * @param keyColumn the column that names a row, or null
	 */
	public EyeTableWidget(EyeTableModel model, List<String> hidden, Multimap<String, String> groups,
			String keyColumn) {
		this.model = model;
		this.keyColumn = keyColumn;
		this.groups = groups;
		if (hidden != null) {
			this.hidden.addAll(hidden);
		}
		header = new MigPanel(new LC().insets("0").fillX().noVisualPadding());
		header.setOpaque(false);
		north(header);

		table = new SortableTable(model);
		table.setFont(Styles.Fonts.treeItem);
		// 22 unscaled pixels, scaled for the screen.
		table.setRowHeight(Sizes.scale(22));
		table.setFillsViewportHeight(true);
		// At most one row is selected at a time.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		center(new JScrollPane(table));
		updateDisplayColumns();
	}

	/** puts the button in the header bar, with the MigLayout constraints (CC), if any */
	public <B extends Component> B addButton(B button, Object constraints) {
		header.add(button, constraints);
		// The header is refreshed so the button shows without another layout.
		header.refresh();
		return button;
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		table.getSelectionModel().addListSelectionListener(listener);
	}

	public void addMouseListenerToBody(MouseListener listener) {
		table.addMouseListener(listener);
	}

	public SortableTable getBodyTable() {
		return table;
	}

	public EyeTableModel getModel() {
		return model;
	}

	/** the values of a row as shown, by column name, in the model's column order */
	public LinkedEyeMap<Object> getRowAsMap(int row) {
		// row is a view row, which sorting moves, so it is mapped to the model row; hidden columns
		// are included too.
		int modelRow = table.convertRowIndexToModel(row);
		LinkedEyeMap<Object> map = new LinkedEyeMap<Object>();
		for (int c = 0; c < model.getColumnCount(); c++) {
			map.put(model.getColumnName(c), model.getValueAt(modelRow, c));
		}
		return map;
	}

	/** the table the event happened in */
	public SortableTable getTableFor(ListSelectionEvent e) {
		// The widget holds a single table, whatever the event.
		return table;
	}

	/** the table the event happened in */
	public SortableTable getTableFor(MouseEvent e) {
		return table;
	}

	public void setCellRenderer(String column, TableCellRenderer renderer) {
		renderers.put(column, renderer);
		updateDisplayColumns();
	}

	/** the preferred width of the column, in unscaled pixels */
	public void setColumnWidth(String column, int width) {
		widths.put(column, width);
		updateDisplayColumns();
	}

	public void setHiddenColumns(Collection<String> columns) {
		hidden.clear();
		hidden.addAll(columns);
		updateDisplayColumns();
	}

	/** shows another model; the column settings stay */
	public void setModel(EyeTableModel model) {
		this.model = model;
		table.setModel(model);
		updateDisplayColumns();
	}

	/** selects the row of the model, and scrolls to it */
	public void setSelectedRow(int modelRow) {
		// A row outside the model is ignored, and the selection is left as it was.
		if (modelRow < 0 || modelRow >= model.getRowCount()) {
			return;
		}
		// Sorting can show the model row at another position.
		int row = table.convertRowIndexToView(modelRow);
		table.getSelectionModel().setSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}

	/**
	 * Builds the columns anew from the model and applies the settings: hidden columns go, the key
	 * column comes first, groups close up, and labels, widths and renderers are set.
	 */
	protected void updateDisplayColumns() {
		// This drops every column and its settings, so each setting is applied again from the maps
		// below.
		table.createDefaultColumnsFromModel();
		TableColumnModel columns = table.getColumnModel();
		// A copy is iterated, as hidden columns are removed from the column model during the loop.
		for (TableColumn column : new ArrayList<TableColumn>(listColumns())) {
			String name = model.getColumnName(column.getModelIndex());
			// The identifier is the model's column name, which indexOf looks up.
			column.setIdentifier(name);
			// The key column shows even when it is listed as hidden.
			if (hidden.contains(name) && !name.equals(keyColumn)) {
				columns.removeColumn(column);
				continue;
			}
			column.setHeaderValue(model.getColumnLabel(column.getModelIndex()));
			Integer width = widths.get(name);
			if (width != null) {
				// Widths are stored unscaled and scaled here.
				column.setPreferredWidth(Sizes.scale(width));
			}
			TableCellRenderer renderer = renderers.get(name);
			if (renderer != null) {
				column.setCellRenderer(renderer);
			} else if (model.getTable().getType(column.getModelIndex()) == EyeType.Date) {
				// A renderer set by name wins over the date renderer.
				column.setCellRenderer(DATES);
			}
		}
		if (groups != null) {
			for (String group : groups.keySet()) {
				// at is the view index of the group's last placed column; each further member is
				// moved right after it. Columns A X B Y C with group A B C: A gives at 0, B moves
				// to 1, C moves to 2, giving A B C X Y.
				int at = -1;
				for (String name : groups.get(group)) {
					int index = indexOf(name);
					if (index < 0) {
						continue;
					}
					if (at >= 0) {
						// A member left of at moves to at itself, as the columns after it shift
						// left by one.
						columns.moveColumn(index, index > at ? at + 1 : at);
						at = index > at ? at + 1 : at;
					} else {
						at = index;
					}
				}
			}
		}
		// The key column is moved last, after the groups, so it ends first; 0 means it is already
		// there, -1 that it is absent.
		if (keyColumn != null && indexOf(keyColumn) > 0) {
			columns.moveColumn(indexOf(keyColumn), 0);
		}
		// The header is repainted because labels and order may have changed.
		table.getTableHeader().repaint();
	}

	private int indexOf(String name) {
		List<TableColumn> list = listColumns();
		for (int i = 0; i < list.size(); i++) {
			if (name.equals(list.get(i).getIdentifier())) {
				return i;
			}
		}
		return -1;
	}

	private List<TableColumn> listColumns() {
		// A snapshot of the columns shown, in view order.
		return Collections.list(table.getColumnModel().getColumns());
	}
}
