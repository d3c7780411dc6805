/*
 * Provides an admin console docked in the center area, made of a text box that feeds most actions,
 * a grid of buttons and, once accounts are listed, a user table with a per-user popup. Admin
 * actions parse the box as an action name on the first line followed by a=b pairs, then either
 * open a new admin window or send the request through a background page worker. Other buttons
 * import a record of a given type, rename a category, flip the debug data flag, or generate
 * operator HTML pages from each user operator's example.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.grid.SortableTable;

import eye.EyeConstants;
import eye.client.connection.ClientConnectionService;
import eye.client.connection.ClientResponse;
import eye.page.stock.AccountDataService;
import eye.page.stock.AdminVodel;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.ScaledDim;
import eye.swing.SwingRenderingService;
import eye.swing.common.table.TableView;
import eye.swing.table.EyeTableWidget;
import eye.swing.treemap.ResultPopup;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;
import org.jsoup.Jsoup;

public class AdminView extends AbstractView<AdminVodel> {

	/**
	 * Read by the action, import and rename buttons at click time.
	 */
	JTextArea box;
	/**
	 * Holds the open user popup so that the next selection can hide it before showing another.
	 */
	private ResultPopup userPopup;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		// Docks this view in the center under the title Admin before the content is added.
		dock = S.docker.center("Admin", null, this);
		add(createAdmin());

	}

	protected EyePanel createAdmin() {
		final EyePanel admin = new EyePanel(new VerticalLayout());
		this.box = new JTextArea();
		box.setBorder(new LineBorder(Color.black));
		box.setPreferredSize(new ScaledDim(500, 150));
		admin.add(box);
		EyePanel buttonPanel = new MigPanel();
		admin.add(buttonPanel);
		buttonPanel.add(new EyeButton("Show accounts") {

			@Override
			public void actionPerformed(ActionEvent ev) {
				AccountDataService.get().getAvailableRecords(EyeType.account, new ClientResponse() {

					@Override
					public void onComplete(EyeRecord record) {
						// The response carries the account list under listings; the table view is
						// built only while the users field has no widget, so later loads just swap
						// the table data.
						EyeTable table = (EyeTable) record.get("listings");
						assert vodel.users != null;
						assert table != null;
						vodel.users.setTable(table);
						if (vodel.users.getWidget() == null) {
							setupAdminTable(admin, table);
						}
					}

					// Overrides useDispatchThread to return true; onComplete adds Swing components
					// to the panel.
					public boolean useDispatchThread() {
						return true;
					}
				});
			}
		});
		buttonPanel.add(new EyeButton("Admin Action") {

			@Override
			public void actionPerformed(ActionEvent ev) {
				// Resolves to the two-argument overload, giving usePort false, newWindow true and
				// no extra arguments.
				adminAction(true, (Object[]) null);
			}
		});
		buttonPanel.add(new EyeButton("Tow Admin Action") {

			@Override
			public void actionPerformed(ActionEvent ev) {
				// Resolves to the three-argument overload, with usePort and newWindow both true.
				adminAction(true, true, (Object[]) null);
			}
		});
		buttonPanel.add(new EyeButton("import stock screener") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// getRecordContent throws a UserException before any import if the box does not
				// hold a loadable record.
				AccountDataService.get().importObject(EyeType.pickFilter, getRecordContent());
			}
		}, new CC().newline());
		buttonPanel.add(new EyeButton("import trading model") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				AccountDataService.get().importObject(EyeType.tradingModel, getRecordContent());
			}
		});
		buttonPanel.add(new EyeButton("Rename Category") {

			@Override
			public void actionPerformed(ActionEvent ev) {
				// getContent has already trimmed the whole text, so blank lines at either end do
				// not count; old and new on two lines renames old to new, while a third line
				// throws a UserException.
				String[] split = getContent().split("\n");
				if (split.length != 2)
					throw new UserException("Must have exactly two lines, the first the old category, the second the new", true);
				String old = split[0].trim();
				String newVal = split[1].trim();
				if (JideOptionPane.showConfirmDialog(S.root, "replace " + old + " with " + newVal + "?") == JideOptionPane.OK_OPTION)
					AccountDataService.get().renameCat(old, newVal);
			}
		});
		buttonPanel.add(new EyeButton("Toggle Debug Data") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Flips the debug data flag and refreshes navigation.
				AuthService.get().useDebugData = !AuthService.get().useDebugData;
				NavService.get().update();
			}
		});
		buttonPanel.add(new EyeButton("Backtest Images") {
			@Override
			public void actionPerformed(ActionEvent ev) {
			}
		}, new CC().wrap());
		buttonPanel.add(new EyeButton("DEV:Create Op Mapping") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				genOperatorsHelpPage();
			}
		});
		admin.add(buttonPanel);
		return admin;
	}

	protected String getContent() {
		return box.getText().trim();
	}

	/**
	 * Blank text means help; otherwise the first line is the action and each later line must split
	 * on = into exactly two parts, which are added trimmed after any args. For example, reindex
	 * followed by limit=5 gives action reindex with arguments limit and 5. A line such as a=,
	 * a=b=c or an empty line yields one or three parts, so it is reported and nothing is sent.
	 */
	private void adminAction(boolean usePort, boolean newWindow, Object... args) {
		String action;
		String text = box.getText();
		if (text != null) {
			text = text.trim();
		}
		List<Object> accum = new ArrayList<Object>();
		// A null array, as the buttons pass, adds nothing.
		if (args != null)
			ListUtil.addAll(accum, args);
		if (StringUtil.isBlank(text))
			action = "help";
		else {
			String[] lines = text.split("\n");
			action = lines[0].trim();
			for (int i = 1; i < lines.length; i++) {
				String string = lines[i];
				String[] parts = string.split("=");
				if (parts.length != 2) {
					ServiceEnv.report("Arguments must be of the form a=b, each on a new line");
					return;
				}
				for (String string2 : parts) {
					accum.add(string2.trim());
				}
			}
		}
		// New windows go through the client connection; otherwise a background worker fetches the
		// result text and reports it when done.
		if (newWindow)
			ClientConnectionService.get().newWindowAdmin(usePort, action, accum.toArray());
		else
			new PageWorker() {
				String result;

				@Override
				protected void doInBackground() {
					result = HttpConnectionService.get().getAdmin(usePort, action, accum.toArray());
				}

				@Override
				protected void done() {
					ServiceEnv.report(result);
				}
			};
	}

	/**
	 * Overload that always uses usePort false.
	 */
	private void adminAction(boolean newWindow, Object... args) {
		adminAction(false, newWindow, args);
	}

	/**
	 * Writes two HTML files from the user operators in alphabetical order: a help page with
	 * schema.org name and description markup, and an operator description portal with one div per
	 * operator name.
	 */
	private void genOperatorsHelpPage() {
		StringBuilder helpPageBuffer = new StringBuilder();
		StringBuilder opDescPortal = new StringBuilder("<html>");
		helpPageBuffer.append("<html><head><style>.operator{border-top:1px solid grey;padding-top:.2em;}  .example {font-family:monospace; width:}</style></head><body><H1> Stockworks Operators </h1>");
		helpPageBuffer.append("Below, you will find a list of all of our operators. To find out how operators work read our <a href='https://docs.example/wiki/QuickStart/equihack/operators'>Operators Overview.</a> </br></br>");
		NavService nav = NavService.get();
		for (Operator o : OpService.get().allOperators.getAlphabeticalList()) {
			if (o.isUserOp()) {
				helpPageBuffer.
						append("<div class='op-wrapper' vocab=\"http://schema.org/\" typeof=\"Thing\"> <h2 property=\"name\" class='operator' id=" + o.getName() + ">" + o.getName() + "</h2>");

				helpPageBuffer.append("<i class='signature'>" + o.getSignature() + "</i><br/>");
				opDescPortal.append("<div class='op' id='" + o.getName() + "'>");
				LoadTreeVodel.LoadNode load = nav.getLoadNodeForOperator(o);
				// Operators without a load node get a missing-example note in the portal and a
				// report, and their help entry ends after the signature.
				if (load == null) {
					opDescPortal.append("Missing Example of " + o.getName() + "</div>");
					ServiceEnv.report("Missing example of " + o.getName() + "</div>");
					continue;
				}
				String example = load.getDescription().replace("bgcolor=\"white\"", "style='background:white'");
				// Only boolean and number operators get a return type line; other types pass
				// through unchanged.
				switch (o.opType) {
				case boolOp:
					example += "<br/><div class='op-return-type'> returns a <i>true/false</i></div>";
					break;
				case numOp:
					example += "<br/><div class='op-return-type'>returns a <i>number </i></div>";
				}
				// Jsoup wraps the fragment in a full document, so taking the body html keeps just
				// the normalized fragment.
				String body = Jsoup.parse(example).body().html();
				example = body + "</div>";
				if (example.contains("div-example\""))
					example = example.replace("div-example\"", "div-example\" style=\"margin:10px; border:10px solid white; background:white;\"");
				opDescPortal.append(example);
				String edit = body.replace("bgcolor=\"white\"", "");
				// Only the last plain table tag gets class example; a table at index 0 is left as
				// is, since the check requires an index above zero.
				int tableIndex = edit.lastIndexOf("<table>");
				if (tableIndex > 0)
					edit = edit.substring(0, tableIndex) + "<table class=example>" + edit.substring(tableIndex + "<table>".length());
				helpPageBuffer.append("<div property=\"description\">" + edit + " </div></div>");
			}
		}
		String s = Jsoup.parse(helpPageBuffer.toString()).html();
		String path = EyeConstants.getPublicEqDir() + "/op-overview.html";
		try {
			// The portal copy is written into the shared data folder only when the working
			// directory path contains client.
			if (new File(".").getCanonicalPath().contains("client")) {
				String html = Jsoup.parse(opDescPortal.toString()).html();
				FileUtil.save(new File("./shared/eye/data/stock/op-desc.html"), html);
				Log.warning("Saved new version of op-desc.html");
			}
		} catch (IOException e1) {
			throw ExceptionUtil.wrap(e1);
		}
		File file = new File(path);
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		// The canonical path is resolved before saving so it can be copied to the clipboard and
		// shown in the report.
		FileUtil.save(file, s);

		ClipboardUtil.copyToClipboard(canonicalPath);
		SwingRenderingService.get().report("Saved mapping in " + canonicalPath);
	}

	/**
	 * Loads the text only to check that it parses; any throwable becomes a UserException, and the
	 * raw text, not the loaded record, is returned.
	 */
	private String getRecordContent() {
		String string = getContent();
		try {
			EyeRecord.load(string);
		} catch (Throwable e) {
			throw new UserException("Content must be a valid record", true);

		}
		return string;
	}

	private void setupAdminTable(final EyePanel admin, final EyeTable table) {
		TableView tableView = (TableView) renderChild(vodel.users);
		admin.add(tableView, new CC().growX().width("95%"));
		final EyeTableWidget widget = tableView.tableWidget;
		widget.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips events while the selection is still adjusting and events with no first
				// index.
				if (!e.getValueIsAdjusting() && e.getFirstIndex() != -1) {
					SortableTable base = widget.getBodyTable();
					SortableTable target = widget.getTableFor(e);
					if (target.getSelectedRow() == -1)
						return;
					int tCol = base.getColumnModel().getColumnIndex("name");
					// The row comes from the table that fired the event, while the name column
					// index is taken from the body table.
					final String name = (String) base.getValueAt(target.getSelectedRow(), tCol);
					Rectangle cellRect = target.getCellRect(target.getSelectedRow(), target.getSelectedColumn(), true);
					if (userPopup != null) {
						userPopup.setVisible(false);
					}
					// Hides any previous popup so that one stays open at a time.
					userPopup = new ResultPopup() {

						@Override
						public boolean run() {
							return true;
						}

						@Override
						public void init() {
							userPopup.setColor(Color.white);
							panel.add(new JLabel("<HTML><H2>" + name));
							ButtonPanel panel2 = new ButtonPanel();
							panel.add(panel2);
							EyeButton apply = new EyeButton("Apply Action to Account") {

								@Override
								public void actionPerformed(ActionEvent ev) {
									// Matches the two-argument overload with newWindow false, so
									// the request goes through the page worker with arguments
									// account, the user name, filter and account.
									adminAction(false, "account", name, "filter", "account");
								}
							};
							panel.add(apply);
							panel2.add(new EyeButton("Delete User") {

								@Override
								public void actionPerformed(ActionEvent ev) {
									AccountDataService.get().deleteAccount(name);
								}
							});
							panel2.add(new EyeButton("Copy Name") {

								@Override
								public void actionPerformed(ActionEvent ev) {
									ClipboardUtil.copyToClipboard(name);
								}
							});
						}

					};
					// Shows the popup at the selected cell's center; a cell at x 100, width 80, y
					// 40, height 20 places it at 140, 50.
					userPopup.show(target, cellRect.x + cellRect.width / 2, cellRect.y + cellRect.height / 2);
				}
			}
		});

	}
}
