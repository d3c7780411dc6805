/*
 * Shows recent backtests in a docked table and keeps the table current. The static updateData
 * method is the one refresh path: the dock activation listener, the Refresh data, Clear All, Check
 * for backtest and Try again buttons, and doReload all call it. It runs a background EyeWorker
 * that fetches the table from ClientBacktestService. On completion it installs the table in the
 * HoldingPage's backtests vodel and re-renders the dock. The static checkForData field holds the
 * latest worker, so a new request can tell whether a fetch is still running.
 */
package eye.swing.pick;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.page.stock.HoldingPage;
import eye.service.ServiceEnv;
import eye.service.stock.BacktestService.Status;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.common.table.TableView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class BacktestListView extends TableView<BacktestListVodel> {

	/**
	 * Set by updateData and cleared to null when its worker finishes or fails, so the next request
	 * can see whether a fetch is still running.
	 */
	private static EyeWorker checkForData;

	public static EyeDock createDock() {
		// Activating the dock starts a refresh with no button to disable or re-enable.
		EyeDock dock = S.docker.north("Recent Backtests", null);
		dock.setDefaultListener(new DockableFrameAdapter() {
			public void dockableFrameActivated(DockableFrameEvent e) {
				updateData(null);
			};
			public String toString() {
				return "updater";
			};
		});
		return dock;
	}

	/**
	 * Synchronized on the class so two callers cannot interleave the check and the replacement of
	 * checkForData. The trigger is disabled at once and re-enabled only in done, and only when the
	 * root is a live HoldingView; on failure a retry panel takes the dock instead.
	 */
	public static synchronized void updateData(final EyeButton trigger) {
		if (trigger!=null)
			trigger.setEnabled(false);
		int wait=0;
		try {
			// A new worker is always created. If the previous one is still running, a wait of 1000
			// is passed to execute so the new fetch does not start at once. Errors raised while
			// checking the old worker are reported and do not stop the refresh.
			if (checkForData!=null && checkForData.isInProgress()) {
				wait=1000;
			}
		} catch (Throwable t) {
			ServiceEnv.report(t);
		}
		Log.config("Request Backtest List Update", "server.backtest");
		checkForData=new EyeWorker() {
			EyeTable table;
			@Override
			protected void doInBackground() {
				table = ClientBacktestService.get().getTableForBacktestList();
				// The Boolean column named with a single space is the delete column that
				// configureTable draws with an icon. Empty tables get no such column, and display
				// then shows the empty-state message.
				if (table.getRowCount()>0) {
					table.addColumn(" ", EyeType.Boolean);
					table.adjustRowSizes();
				}
			}
			@Override
			protected void done() {
				Log.config("Update backtest list", "server.backtest");
				// The result is applied only if the root is still a HoldingView that is not dead,
				// because the page may have changed during the fetch.
				if (S.root instanceof HoldingView && !S.root.isDead()) {
					HoldingView root=(HoldingView) S.root;
					BacktestListVodel list=((HoldingPage) root.vodel).backtests;
					list.setTable(table);
					EyeDock backtestListDock = root.backtestListDock;
					// The vodel's widget is cleared before renderChild so that a fresh view is
					// built for the new table.
					list.clearWidget();
					backtestListDock.setContentPane(root.renderChild(list));
					if (trigger!=null)
						trigger.setEnabled(true);
				}
				Log.config("Finished Update backtest list", "server.backtest");
				checkForData=null;
			}
			
			@Override
			protected void handleThrowable(Throwable e) {
				Log.config("handle throwable", e, "server.backtest");
				super.handleThrowable(e);
				EyeBorderPanel main = LazyPanel.createErrorReport(e);
				// The retry button passes itself as the trigger, so it stays disabled while the
				// retry runs.
				main.south(new EyeButton("Try again") {
					@Override
					public void actionPerformed(ActionEvent e) {
						updateData(this);
					}
				});
				if (S.root instanceof HoldingView && !S.root.isDead())
					((HoldingView) S.root).backtestListDock.setContentPane(main);
				Log.config("Finished handling throwable", "server.backtest");
				checkForData=null;
			}
			
		};
		checkForData.execute(wait);
	}

	public BacktestListView() {
	}
	
	/**
	 * With no rows, shows an explanation and a Check for backtest button; otherwise the table is
	 * built and configured.
	 */
	public void display() {
		DEBUG=false;
		if (vodel.getSource().getRowCount()==0) {
			MigPanel empty=new MigPanel();
			empty.addLine(new JLabel("<HTML> <h1>You have no recent backtests. </h1>" +
					"Backtest tasks are only saved if you chose to run them in the background."));
			EyeButton update = new EyeButton("Check for backtest") {
				public void actionPerformed(ActionEvent e) {
					updateData(this);
				}
			};
			update.setButtonStyle(3);
			empty.addLine(update);
			add(empty);
		} else {
			createTable();
		}
	}
	
	@Override
	protected JComponent createPopupContents(final int row) {
		JComponent result = super.createPopupContents(row);
		LinkedEyeMap map = (LinkedEyeMap) getVodel().getValue();
		// A Launch button is added to the row popup only when the vodel's current value map has
		// status ready. It launches the backtest named in column 1 of that row.
		if ("ready".equals(map.get("status"))) {
			EyeButton launchButton = new EyeButton("Launch") {
				public void actionPerformed(ActionEvent e) { 
					ClientBacktestService.get().requestLaunch((String) vodel.getSource().getValueAt(row, 1));
				}
			};
			launchButton.asRaised();
			result.add(launchButton);
		}
		return result;
	}
	
	@Override
	protected void doReload() {
		// Drops the current components and widget, then refetches; the new content arrives later
		// through updateData.
		removeAll();
		vodel.clearWidget();
		updateData(null);
	}
	
	private void configureTable() {
		tableWidget.setColumnWidth("status", 150);
		tableWidget.setCellRenderer("status", new EyeCellRenderer(tableWidget) {
			private final Icon ready = ImageUtil.getScaledIcon("check210.png", 20,20);
			private final Icon waiting = ImageUtil.getScaledIcon("wait.png", 20,20);
			private final Icon error = ImageUtil.getScaledIcon("alert-filled.png", 20,20);

			@Override
			public void formatCell(EyeType eyeType, JLabel cell, Object val, int row, int col, boolean isSelected) {
				// val must be the exact name of a Status constant, since Enum.valueOf throws
				// IllegalArgumentException for any other string. A ready status shows a launch
				// link, error shows a red alert, and every other status shows a waiting icon.
				Status status = Status.valueOf((String) val);
				if (status == Status.ready) {
					cell.setIcon(ready);
					cell.setText("<html><u>launch</u>"); 
					cell.setForeground(Colors.hyperlink);
				} else if (status==Status.error) {
					cell.setIcon(error);
					cell.setText("error");
					cell.setForeground(Colors.redText);
				} else{
					cell.setIcon(waiting);
					cell.setText("waiting");
					cell.setForeground(Colors.waiting);
				}
			}
			@Override
			public boolean onAction(int row, int col) {
				// Only clicks in column 0 are handled. Status is read from column 0 and the name
				// from column 1, so this relies on status being the first column.
				if (col>0) return false;
				Status status = Status.valueOf((String) vodel.getSource().getValueAt(row, 0));
				if (status == Status.ready) {
					String name = (String) vodel.getSource().getValueAt(row, 1);
					ClientBacktestService.get().requestLaunch(name);
					return true;
				} 
				return false;
			}
		});

		tableWidget.setCellRenderer(" ", new EyeCellRenderer(tableWidget) {
			private final ImageIcon delete = ImageUtil.getScaledIcon("delete-icon", 20,20);
			@Override
			public void formatCell(EyeType eyeType, JLabel cell, Object val, int row, int col, boolean isSelected) {
				setIcon(delete);
			}
			@Override
			public boolean onAction(final int row, int col) {
				// The label is read before the row is removed, because after removeRow the same
				// index refers to the next row. The row disappears locally at once, while the
				// server removal runs in the background with nothing done on completion.
				final String id = (String) vodel.getSource().getValueAt(row, "label");
				vodel.getSource().getTable().removeRow(row);
				vodel.getSource().refreshData();
		        new EyeWorker() {
		            @Override
		            protected void doInBackground() {
		            	ClientBacktestService.get().removeTask(id);
		            }
		            @Override
		            protected void done() {
		            }
		        }.execute();
		        return true;
			}
		});
		tableWidget.setColumnWidth(" ", 10);
		tableWidget.addButton(new EyeButton("Refresh data") {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateData(this);
			}
		}, new CC().dockWest() );
		// Asks the server to clear all backtest tasks in the background, then refreshes the list
		// with this button as the trigger.
		tableWidget.addButton(new EyeButton("Clear All") {
			@Override
			public void actionPerformed(ActionEvent e) {
				EyeButton clear=this;
				new EyeWorker() {
		            @Override
		            protected void doInBackground() {
		            	Env.getConnectionService().get("BacktestControl/clearAll", null);
		            }
		            @Override
		            protected void done() {
		            	Log.config("Finished adding task", "server.backtest");
		            	updateData(clear);
		            }
		        }.execute();
			}
			
		}, new CC().dockWest() );
	}

	/**
	 * super.display builds tableWidget, which configureTable then uses, so the order of these
	 * calls matters.
	 */
	private void createTable() {
		super.display();
		configureTable();
	}
}
