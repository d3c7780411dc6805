/*
 * Shows a TableVodel's source table as an EyeTableWidget, hiding some columns, and lets a row
 * click drive the vodel. When the vodel has row buttons or a row-selected action, a mouse press
 * pushes the clicked row into the vodel. The press is then offered to the cell renderer, follows
 * homework links, and either runs the action or shows a popup. The popup is built from the vodel's
 * HTML value, with the row buttons below it. Any change to the table model re-applies the vodel's
 * default selected row later, through a LazyAction.
 */
package eye.swing.common.table;

import com.google.common.collect.ArrayListMultimap;
import com.jidesoft.grid.SortableTable;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.common.ButtonView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableWidget;
import eye.swing.treemap.ResultPopup;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.collection.ArrayUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.layout.CC;

public class TableView<T extends TableVodel> extends AbstractView<T> {

	public EyeTableWidget tableWidget;
	/**
	 * Read only inside display, so it must be set before the view is displayed (or reloaded) for
	 * the reload button to appear.
	 */
	public static boolean DEBUG = false;
	public TablePopup userPopup;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		new StopWatch("eye table").start();
		// A column is hidden if its name is in the space-separated default list or starts with an
		// underscore. With the default list, "id", "owner" and "_rank" are all hidden, and "price"
		// is shown.
		List<String> hidden = new ArrayList<String>();
		List<String> columns = vodel.getSource().getTable()
				.getColumnNames();

		HashSet<String> pairs = ArrayUtil
				.toSet(getDefaultHiddenColumns().split(" "));

		ArrayListMultimap<String, String> groups = ArrayListMultimap.create();
		for (String col : columns) {
			if (pairs.contains(col)) {
				hidden.add(col);
			}
			if (col.startsWith("_")) {
				hidden.add(col);
			}
			if (col.contains(":")) {
				String group = col.substring(0, col.lastIndexOf(":"));
				groups.put(group, col);
			}
		}
		// The last argument is the source's column-0 name, taken from the model, not from the
		// visible columns.
		tableWidget = new EyeTableWidget(vodel.getSource(), hidden, null,
				vodel.getSource().getColumnName(0));
		if (DEBUG) {
			tableWidget.addButton(new EyeButton("reload") {
				@Override
				public void actionPerformed(ActionEvent e) {
					doReload();

				}
			}, null);
		}
		add(tableWidget);
		userPopup = new TablePopup();

		// if we have per-row buttons, etc
		if (vodel.rowButtons != null || vodel.rowSelectedAction != null) {
			MouseAdapter mouseAdapter = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					SortableTable table = tableWidget.getTableFor(e);
					int row = table.getSelectedRow();

					// getSelectedRow returns -1 when nothing is selected, so a press outside any
					// row does nothing.
					if (row >= 0) {
						LinkedEyeMap map = tableWidget.getRowAsMap(row);
						vodel.setValue(map, false);
						row = table.getSelectedRow(); // read again after setValue

						int col = table.getSelectedColumn();
						// With no selected column, a single-column table quietly falls back to
						// column 0. Any other table reports the case to the admin and still uses
						// column 0.
						if (col == -1) {
							if (table.getColumnCount() == 1) {
								col = 0;
							} else {
								ServiceEnv
										.adminReport("How did row " + row
												+ " get a null column? Values are "
												+ map);
								col = 0;
							}
						}

						TableColumn column = table.getColumnModel().getColumn(
								col);
						// The column type is looked up by identifier, not by view index, so it
						// still works after columns are moved or hidden.
						String name = (String) column.getIdentifier();

						EyeType columnType = vodel.getSource().getColumnType(
								name);

						final TableCellRenderer renderer = column
								.getCellRenderer();
						// allow column selection
						if (renderer instanceof EyeCellRenderer) {
							// A renderer that returns true has taken the click, so navigation, the
							// row action and the popup are all skipped.
							if (((EyeCellRenderer) renderer).onAction(row, col)) {
								return;
							}
						}
						EyeRef ref;
						// Homework cells hold an EyeRef. A navigation failure is only reported, so
						// the row action or popup below still runs.
						if (columnType == EyeType.homework) {
							ref = (EyeRef) table.getValueAt(row, col);
							if (ref != null) {
								try {
									NavService.get().goForward(ref);
								} catch (Throwable t) {
									ServiceEnv.report(t);
								}
							}
						}
						// The row-selected action takes precedence; the popup is considered only
						// when there is no such action.
						if (vodel.rowSelectedAction != null) {
							vodel.rowSelectedAction.run();
						} else if (vodel.usePopup) {
							// The popup opens at the centre of the clicked cell, e.g. a cell rect
							// at x=100 with width 80 gives x=140.
							Rectangle rect = table.getCellRect(row, col, true);
							userPopup.row = row;
							userPopup.show(table, rect.x + rect.width / 2,
									rect.y + rect.height / 2);
						}
					}
				}
			};

			tableWidget.addMouseListenerToBody(mouseAdapter);
		}

		// Applies the default selection once right away; the listener below handles later model
		// changes.
		updateAfterChange();

		vodel.getSource().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				new LazyAction() {
					@Override
					public void run() {
						// The vodel may have been cleared or stopped being live between the event
						// and this deferred run, so both are checked at run time.
						if (vodel != null && vodel.isLive()) {
							updateAfterChange();
						}
					}
				};
			}
		});
		new LazyAction(){
			@Override
			public void run() {
				refresh();
			}}
		;
	}

	/**
	 * allow page to override
	 */
	protected String getDefaultHiddenColumns() {
		// Subclasses return their own space-separated names; an entry that matches no column has
		// no effect.
		return "id owner type";
	}

	private void updateAfterChange() {
		// -1 means the vodel has no default row, and the current selection is kept.
		if (vodel.getDefaultSelectedRow() != -1) {
			tableWidget.setSelectedRow(vodel.getDefaultSelectedRow());
		}
	}

	private class TablePopup extends ResultPopup {

		JComponent content;
		public int row;

		@Override
		public void doBegin() {
			super.doBegin();
			// The previous content is removed before rebuilding, so repeated shows do not stack
			// old content.
			if (content != null) {
				panel.remove(content);
			}
			content = createPopupContents(row);
			// Null content, meaning the vodel has no HTML value, hides the popup instead of
			// showing an empty one.
			if (content == null) {
				hide();
			} else {
				panel.add(content);
				if (vodel.rowButtons != null) {
					// four buttons per line
					int col = 4;
					for (ButtonVodel vv : vodel.rowButtons) {
						CC cc = new CC();
						if (col >= 4) {
							cc.wrap();
							col = 0;
						}
						col++;
						ButtonView widget = (ButtonView) ensureWidget(vv);
						content.add(widget, cc);
					}
				}
			}

		}

		@Override
		public void init() {
			setColor(Color.gray);
		}

		@Override
		public boolean run() {
			return false;
		}
	}

	/**
	 * Returns null when the vodel's HTML value has no content, which TablePopup treats as the
	 * signal to hide. Otherwise it returns a panel with the HTML in a label sized to a scaled
	 * 400-pixel body width.
	 */
	protected JComponent createPopupContents(int row) {

		MigPanel contents = new MigPanel();
		String html = vodel.getValueAsHtml();
		if (StringUtil.hasContent(html)) {

			JLabel label = new JLabel("<HTML><body width=" + Sizes.scale(400)
					+ "px>" + html);
			contents.add(label, new CC().dockNorth());
		} else {
			return null;
		}
		return contents;
	}

	/**
	 * Clears all child components before display rebuilds the widget, hidden columns and listeners
	 * from the vodel's current state.
	 */
	protected void doReload() {
		removeAll();
		display();
	}
}
