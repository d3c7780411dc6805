package eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.AppHarness;
import eye.EyeConstants;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.ResearchPage;
import eye.swing.HelpBrowser;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.TickerField;
import eye.swing.stock.NavButtonToggle;
import eye.swing.stock.NavTreeView;
import eye.swing.stock.WelcomeView;
import eye.transfer.EyeType;
import eye.util.EncryptUtil;
import eye.util.logging.Log;
import eye.vodel.page.PageVodel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The home page, the explorer, the File, Window and Publish menus, breadcrumbs and help, driven
 * from the program's start against the in-process stand-in, as the paid demo account.
 */
@ExtendWith(AppHarness.OnFailure.class)
class HomeJobsTest {

	/**
	 * shared by all tests; the BeforeEach returns to the home page, so no test depends on
	 * another's order
	 */
	static AppHarness app;

	@BeforeAll
	static void start() throws Exception {
		app = AppHarness.startLoggedIn();
	}

	/** every test starts on the rendered home page */
	@BeforeEach
	void home() {
		AppHarness.goHome();
		// brings the main window forward again, so shown text and focus come from it rather than a
		// leftover dialog
		AppHarness.reactivateFrame();
	}

	// J4

	@Test
	void welcomePadShowsTheButtonsOfTheRoleAndChartsAStock() {
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Welcome");
			return null;
		});
		AppHarness.waitFor("the welcome pad", () -> !AppHarness.findAll(WelcomeView.class, w -> true).isEmpty());
		String shown = AppHarness.shownText();
		for (String button : new String[] { "Import Trades", "Open Explorer", "Create Stock Screener", "Chart Stock:",
				"Account Settings" }) {
			assertTrue(shown.contains(button), button + " missing from " + shown);
		}
		assertFalse(shown.contains("Work On Homework"), "a student's button on a plain account");
		assertFalse(shown.contains("Create Course"), "a professor's button on a plain account");
		// the home page's dock of the backtests run in the background
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Recent Backtests");
			return null;
		});
		AppHarness.waitFor("the backtest list", () -> AppHarness.shownText().contains("Check for backtest"));
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Welcome");
			return null;
		});

		TickerField field = AppHarness.onEdt(() -> AppHarness.first(TickerField.class, f -> true));
		assertFalse(AppHarness.onEdt(() -> {
			field.setText("zzqx");
			// update gives false for an unknown ticker and shows a message
			return field.update();
		}));
		AppHarness.waitFor("the unknown ticker message", () -> AppHarness.shownText().contains("zzqx is not a known ticker"));
		assertTrue(AppHarness.onEdt(() -> {
			field.setText("ge");
			return field.update();
		}));
		ResearchPage research = app.waitForPage(ResearchPage.class);
		// "ge" resolves to a ticker id that starts "s-GE-"
		assertTrue(research.getTicker().startsWith("s-GE-"), research.getTicker());

		// a professor gets the course buttons instead of the trade import
		app.server.setPaid("professor@example.org", true);
		try {
			app.login("professor@example.org", "professor");
			app.waitForPage(HoldingPage.class);
			AppHarness.reactivateFrame();
			AppHarness.onEdt(() -> {
				S.docker.showFrame("Welcome");
				return null;
			});
			AppHarness.waitFor("the professor's buttons", () -> AppHarness.shownText().contains("Create Course"));
			String professor = AppHarness.shownText();
			assertTrue(professor.contains("Work on Course"), professor);
			assertFalse(professor.contains("Import Trades"), professor);
			// with no course yet, working on one is refused with a hint
			AppHarness.click("Work on Course");
			AppHarness.waitFor("the join hint", () -> AppHarness.shownText().contains("You must join a course"));
		} finally {
			app.login(AppHarness.USER, AppHarness.PASSWORD);
			app.waitForPage(HoldingPage.class);
		}
	}

	// J5

	@Test
	void explorerListsFiltersDescribesAndOpensRecords() throws Exception {
		NavTreeView explorer = openExplorer();
		List<String> all = leaves(explorer);
		assertTrue(all.contains("Large Cap"), "the global screeners: " + all);
		assertTrue(all.contains("Value Dividend Payers"), "the global screeners: " + all);

		// the type filter: only watchlists, then everything again
		NavButtonToggle watchlists = toggle(EyeType.watchlist);
		AppHarness.onEdt(() -> {
			watchlists.doClick();
			return null;
		});
		// the filter applies a moment later, so this waits
		AppHarness.waitFor("the screeners to be filtered out", () -> !leaves(explorer).contains("Large Cap"));
		assertTrue(AppHarness.onEdt(() -> {
			for (int i = 0; i < explorer.tree.getRowCount(); i++) {
				Object node = explorer.tree.getPathForRow(i).getLastPathComponent();
				// group rows are not LoadNodes and pass the check
				if (node instanceof LoadTreeVodel.LoadNode && ((LoadTreeVodel.LoadNode) node).getType() != EyeType.watchlist) {
					return false;
				}
			}
			return true;
		}), "only watchlists: " + leaves(explorer));
		AppHarness.onEdt(() -> {
			watchlists.doClick();
			return null;
		});
		// only the count is compared with the list from before the filter
		AppHarness.waitFor("every record again", () -> leaves(explorer).size() == all.size());

		// the search box narrows the tree; a search that matches nothing leaves no record
		setSearch(explorer, "zzz no such record");
		AppHarness.waitFor("an empty tree", () -> leaves(explorer).isEmpty());
		setSearch(explorer, "Large");
		AppHarness.waitFor("the one match", () -> leaves(explorer).equals(List.of("Large Cap")));

		// the record's backtest summary and charts, as the server keeps them after a backtest
		Long largeCap = AppHarness.onEdt(() -> NavService.get().getLoadNode("Large Cap", EyeType.pickFilter).id);
		File backtest = new File(app.dir, "data/backtest/" + largeCap);
		backtest.mkdirs();
		java.nio.file.Files.writeString(new File(backtest, "summary.html").toPath(), "<p>JA yearly return 12%</p>");
		java.awt.image.BufferedImage chart = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// a blank 300×200 image named as the three-month chart
		ImageIO.write(chart, "jpg", new File(backtest, "chart-3m.jpg"));
		menu("Window", "Refresh Explorer");
		AppHarness.waitFor("the summary", () -> {
			LoadTreeVodel.LoadNode n = NavService.get().getLoadNode("Large Cap", EyeType.pickFilter);
			return n != null && n.metaData != null && n.metaData.contains("JA yearly return");
		});
		// the refreshed tree still shows what the search box's text matches
		AppHarness.waitFor("the refreshed match", () -> leaves(explorer).equals(List.of("Large Cap"))
				&& ((LoadTreeVodel.LoadNode) pathOf(explorer, "Large Cap").getLastPathComponent()).metaData != null);
		setSearch(explorer, "");
		AppHarness.waitFor("every record again", () -> leaves(explorer).size() == all.size());

		// hovering a record shows its name, description, summary and charts in the tooltip panel
		NavTreeView hovered = openExplorer();
		// the button's place before the hover, to check the box below does not move it
		java.awt.Point create = AppHarness.onEdt(() -> SwingUtilities.convertPoint(
				AppHarness.button(hovered, "Create new Stock Screener"), 0, 0, hovered));
		// on a record without charts too the box takes its text's size, and the Create New buttons
		// above it stay where they were
		AppHarness.onEdt(() -> {
			hovered.tree.setSelectionPath(pathOf(hovered, "Rebalance Quarterly"));
			return null;
		});
		AppHarness.waitFor("the box in its text's size", () -> hovered.toolTipBox.getHeight() > 20
				&& hovered.toolTipBox.getHeight() == hovered.toolTipBox.getPreferredSize().height);
		assertEquals(create, AppHarness.onEdt(() -> SwingUtilities.convertPoint(
				AppHarness.button(hovered, "Create new Stock Screener"), 0, 0, hovered)));
		// selected once its node has the summary: a refresh of the explorer replaces its nodes, and
		// their summaries come a moment later
		LoadTreeVodel.LoadNode[] selected = { null };
		AppHarness.waitFor("the record's summary", () -> {
			TreePath path = pathOf(hovered, "Large Cap");
			LoadTreeVodel.LoadNode n = (LoadTreeVodel.LoadNode) path.getLastPathComponent();
			if (n.metaData == null || !n.metaData.contains("JA yearly return")) {
				return false;
			}
			// selected inside the wait, on the node that already has the summary; a node from
			// before the refresh would be replaced
			hovered.tree.setSelectionPath(path);
			selected[0] = n;
			return true;
		});
		AppHarness.waitFor("the tooltip", () -> {
			String tip = ((javax.swing.text.JTextComponent) hovered.toolTipBox.getViewport().getView()).getText()
					.replaceAll("\\s+", " ");
			return tip.contains("Large Cap") && tip.contains("market cap over 10 billion") && tip.contains("JA yearly return");
		});
		LoadTreeVodel.LoadNode node = selected[0];
		// currentNode is the node the tooltip panel shows
		assertEquals(node, hovered.currentNode);
		AppHarness.waitFor("the three month chart", () -> AppHarness.shownText().contains("Three Months"));

		// clicking it opens the screener
		click(hovered, "Large Cap", false);
		PickFilterPage page = app.waitForPage(PickFilterPage.class);
		assertEquals(node.id, page.getRecordId());
		assertTrue(page.getLabel().contains("Large Cap"), page.getLabel());
	}

	// J6

	@Test
	void explorerCreatesANewScreenerAndWatchlist() {
		NavTreeView explorer = openExplorer();
		// invokeLater, as the button opens a modal dialog
		SwingUtilities.invokeLater(() -> AppHarness.button(explorer, "Create new Stock Screener").doClick());
		Dialog name = dialog("Name your Stock Screener");
		// an empty name keeps the dialog open with a message
		SwingUtilities.invokeLater(() -> {
			// spaces alone count as an empty name
			first(name, JTextField.class).setText("  ");
			AppHarness.button(name, "OK").doClick();
		});
		AppHarness.waitFor("the empty name message", () -> AppHarness.shownText().contains("Please enter a name"));
		assertTrue(AppHarness.onEdt(name::isShowing));
		answer(name, "JA Momentum", "OK");
		PickFilterPage screener = app.waitForPage(PickFilterPage.class);
		assertNull(screener.getRecordId(), "a new screener has no record until saved");
		assertEquals("JA Momentum", AppHarness.onEdt(() -> screener.summary.labelBox.getValue()));

		NavTreeView again = openExplorer();
		SwingUtilities.invokeLater(() -> AppHarness.button(again, "Create new Watchlist").doClick());
		answer(dialog("Name your Watchlist"), "JA Watch", "OK");
		// page() != screener, since the screener is also a rendered page until the watchlist
		// replaces it
		AppHarness.waitFor("the new watchlist", () -> page() != null && page() != screener && page().isRendered()
				&& page().getRecordType() == EyeType.watchlist);
		assertEquals("JA Watch", AppHarness.onEdt(() -> ((eye.page.stock.HasAccountPage<?>) page()).summary.labelBox.getValue()));
	}

	// J7

	@Test
	void explorerRenamesRanksDescribesMovesAndDeletesOwnRecords() {
		// two screeners of the account in the group "JA Group", saved from a global one
		NavTreeView explorer = openExplorer();
		click(explorer, "Large Cap", false);
		app.waitForPage(PickFilterPage.class);
		menu("File", "Save As");
		// "group:name": the part before the colon is the group, and the tree shows only the name
		// below it
		answer(dialog("Save Stock Screener As..."), "JA Group:Alpha", "OK");
		AppHarness.waitFor("the first record", () -> myNode("JA Group:Alpha") != null);
		menu("File", "Save As");
		answer(dialog("Save Stock Screener As..."), "JA Group:Beta", "OK");
		AppHarness.waitFor("the second record", () -> myNode("JA Group:Beta") != null);
		assertNotEquals(myNode("JA Group:Alpha").id, myNode("JA Group:Beta").id);

		// rename one record; an empty answer changes nothing
		explorer = openExplorer();
		click(explorer, "Alpha", true);
		popupItem("rename");
		// an empty name is checked at once, without a wait
		answer(dialog("Rename"), "", "OK");
		assertNotNull(myNode("JA Group:Alpha"));
		click(explorer, "Alpha", true);
		popupItem("rename");
		answer(dialog("Rename"), "Gamma", "OK");
		AppHarness.waitFor("the renamed record", () -> myNode("JA Group:Gamma") != null && myNode("JA Group:Alpha") == null);
		NavTreeView tree = openExplorer();

		// Grouping > Top puts a record first in its group
		AppHarness.waitFor("Gamma after Beta", () -> leaves(tree).indexOf("Gamma") > leaves(tree).indexOf("Beta"));
		click(tree, "Gamma", true);
		popupItem("Top");
		AppHarness.waitFor("Gamma on top", () -> leaves(openExplorer()).indexOf("Gamma") >= 0
				&& leaves(openExplorer()).indexOf("Gamma") < leaves(openExplorer()).indexOf("Beta"));

		// rename the group
		NavTreeView again = openExplorer();
		clickGroup(again, "JA Group");
		popupItem("rename group");
		answer(dialog("Rename"), "JA Picks", "OK");
		AppHarness.waitFor("the renamed group", () -> myNode("JA Picks:Beta") != null && myNode("JA Picks:Gamma") != null);

		// describe it: the description is kept in the formula "Template:JA Picks"
		NavTreeView described = openExplorer();
		clickGroup(described, "JA Picks");
		popupItem("set description of group");
		answer(dialog("Description"), "<b>Two</b> value picks", "OK");
		AppHarness.waitFor("the description formula", () -> {
			// the description is stored in a formula record named "Template:" and the group
			LoadTreeVodel.LoadNode node = NavService.get().getLoadNode("Template:JA Picks");
			return node != null && node.isMine() && node.getDescription().contains("value picks");
		});

		// move one record to another account; it leaves this one
		NavTreeView moving = openExplorer();
		click(moving, "Gamma", true);
		popupItem("move to different account");
		answer(dialog("Move"), "professor@example.org", "OK");
		AppHarness.waitFor("the moved record to leave", () -> myNode("JA Picks:Gamma") == null);

		// delete the group: No keeps it, Yes deletes its records
		NavTreeView deleting = openExplorer();
		clickGroup(deleting, "JA Picks");
		popupItem("delete group");
		answer(dialog("Delete item"), null, "No");
		assertNotNull(myNode("JA Picks:Beta"));
		clickGroup(openExplorer(), "JA Picks");
		popupItem("delete group");
		answer(dialog("Delete item"), null, "Yes");
		AppHarness.waitFor("the group to be deleted", () -> myNode("JA Picks:Beta") == null);
	}

	// J8

	@Test
	void fileMenuSavesSavesAsReloadsRestoresAndDeletes() {
		// a new screener whose filter is still blank cannot be saved
		PickFilterPage blank = newScreener("JA Blank");
		menu("File", "Save");
		AppHarness.waitFor("the blank filter message", () -> AppHarness.shownText().contains("when saving"));
		assertNull(blank.getRecordId());

		// a global screener opened from the explorer is saved as the account's own copy
		NavTreeView explorer = openExplorer();
		click(explorer, "Large Cap", false);
		// the blank screener is unsaved, so leaving it asks first
		answerLeave("Leave without saving");
		PickFilterPage global = nextPage(PickFilterPage.class, blank);
		// a global record opens for browsing; saving it makes an own copy and clears the flag
		assertTrue(global.browsing);
		Long globalId = global.getRecordId();
		menu("File", "Save");
		Dialog saveAs = dialog("Save Stock Screener As...");
		// the suggested name is "My " and the label
		assertEquals("My Large Cap", AppHarness.onEdt(() -> first(saveAs, JTextField.class).getText()));
		answer(saveAs, "JA Value", "OK");
		AppHarness.waitFor("the record in the explorer", () -> myNode("JA Value") != null);
		Long id = myNode("JA Value").id;
		assertNotEquals(globalId, id);
		AppHarness.waitFor("the page to hold the copy", () -> page() != null && id.equals(page().getRecordId()) && !global.browsing);

		// Reload gets the same record from the server
		PageVodel before = page();
		menu("File", "Reload");
		AppHarness.waitFor("the reloaded page", () -> page() != null && page() != before && page().isRendered());
		assertEquals(id, page().getRecordId());
		assertEquals("JA Value", page().getLabel());

		// Save As: a second record under the new name
		menu("File", "Save As");
		Dialog second = dialog("Save Stock Screener As...");
		// Save As suggests the label with " Copy"
		assertEquals("JA Value Copy", AppHarness.onEdt(() -> first(second, JTextField.class).getText()));
		answer(second, "JA Value Two", "OK");
		AppHarness.waitFor("the second record", () -> myNode("JA Value Two") != null);
		Long secondId = myNode("JA Value Two").id;
		assertNotEquals(id, secondId);
		AppHarness.waitFor("the page to hold the second record", () -> page() != null && secondId.equals(page().getRecordId()));
		// the first record keeps its id after Save As
		assertEquals(id, myNode("JA Value").id);

		// Open shows the explorer
		menu("File", "Open");
		AppHarness.waitFor("the explorer", () -> !AppHarness.findAll(NavTreeView.class, v -> true).isEmpty());

		// Delete asks first; No keeps the record, Yes deletes it on the server
		menu("File", "Delete");
		answer(dialog("Boo hoo"), null, "No");
		assertNotNull(myNode("JA Value Two"));
		menu("File", "Delete");
		answer(dialog("Boo hoo"), null, "Yes");
		// up to 60 s for the server's delete
		AppHarness.waitFor("the record to leave the explorer", () -> myNode("JA Value Two") == null, 60_000);
		assertNotNull(myNode("JA Value"));

		// the first record again, from the explorer: a change saved, then renamed to the deleted record's name
		click(openExplorer(), "JA Value", false);
		PickFilterPage changed = nextPage(PickFilterPage.class, page());
		AppHarness.onEdt(() -> {
			changed.summary.description.setValue("Value picks", true);
			return null;
		});
		menu("File", "Save");
		AppHarness.waitFor("the change to be saved", () -> !changed.isDirty());
		// renamed to the deleted record's name, so the autosave list must go by id, not by name
		click(openExplorer(), "JA Value", true);
		popupItem("rename");
		answer(dialog("Rename"), "JA Value Two", "OK");
		AppHarness.waitFor("the renamed record", () -> myNode("JA Value Two") != null);
		click(openExplorer(), "JA Value Two", false);
		PickFilterPage old = nextPage(PickFilterPage.class, changed);
		assertEquals(id, old.getRecordId());

		// Restore autosave lists the copies of this record written at each save, not those of the deleted record
		// of the same name; picking one reloads the page from it
		menu("File", "Restore autosave");
		Dialog autosaves = dialog("Restore autosave");
		assertFalse(AppHarness.onEdt(() -> textOf(autosaves)).contains("There are no autosaves"));
		List<String> ids = AppHarness.onEdt(() -> {
			javax.swing.JTree tree = first(autosaves, javax.swing.JTree.class);
			List<String> found = new ArrayList<>();
			for (int i = 0; i < tree.getRowCount(); i++) {
				Object node = tree.getPathForRow(i).getLastPathComponent();
				if (((javax.swing.tree.TreeNode) node).isLeaf()) {
					// each leaf's description holds a saved record; its id must be this record's
					found.add(eye.transfer.EyeRecord.load(((eye.vodel.common.screen.controltree.ControlNode) node).getDescription()).getId() + "");
				}
			}
			return found;
		});
		assertFalse(ids.isEmpty());
		ids.forEach(copyId -> assertEquals(id + "", copyId, "an autosave of another record"));
		AtomicReference<eye.vodel.common.screen.controltree.ControlNode> copy = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> {
			javax.swing.JTree tree = first(autosaves, javax.swing.JTree.class);
			for (int i = 0; i < tree.getRowCount(); i++) {
				Object node = tree.getPathForRow(i).getLastPathComponent();
				if (((javax.swing.tree.TreeNode) node).isLeaf()) {
					copy.set((eye.vodel.common.screen.controltree.ControlNode) node);
					Rectangle r = tree.getRowBounds(i);
					// a left press at the row's center picks the copy; invokeLater, as it opens a
					// modal question
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							InputEvent.BUTTON1_DOWN_MASK, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
					return;
				}
			}
		});
		// the question is found by its text, as its title is not used
		answer(dialogWithText("Replace the page with the copy saved"), null, "Yes");
		AppHarness.waitFor("the dialog to close", () -> !autosaves.isShowing());
		AppHarness.reactivateFrame();
		PickFilterPage restored = nextPage(PickFilterPage.class, old);
		assertEquals(id, restored.getRecordId());
		// the copy was written while the record was named "JA Value", so the restore brings that
		// label back
		assertEquals("JA Value", eye.transfer.EyeRecord.load(copy.get().getDescription()).getLabel());
		assertEquals("JA Value", AppHarness.onEdt(() -> restored.summary.labelBox.getValue()));
		assertEquals("JA Value", restored.getLabel());

		// New starts a blank screener
		menu("File", "New");
		// whether the leave question comes depends on the restored page's state, so it is answered
		// only if shown
		answerLeaveIfAsked();
		answer(dialog("Name your Stock Screener"), "JA Fresh", "OK");
		PickFilterPage fresh = nextPage(PickFilterPage.class, restored);
		assertNull(fresh.getRecordId());
	}

	// J9

	@Test
	void breadcrumbsGoBackAndHome() {
		HoldingPage home = (HoldingPage) page();
		PickFilterPage screener = newScreener("JA Crumbs");
		// back asks about the unsaved screener; remaining keeps it
		clickLater("Go back");
		answerLeave("Remain on page");
		assertEquals(screener, page());
		clickLater("Go back");
		answerLeave("Leave without saving");
		assertEquals(home, app.waitForPage(HoldingPage.class));
		// forward again, then home
		PickFilterPage second = newScreener("JA Crumbs Two");
		clickLater("Go home");
		answerLeave("Leave without saving");
		assertEquals(home, app.waitForPage(HoldingPage.class));
		// the page left without saving is no longer live
		assertFalse(second.isLive());
	}

	// helpers

	/** answers the question about leaving an unsaved page */
	static void answerLeave(String answer) {
		answer(dialog("You want to leave me?"), null, answer);
	}

	/** leaves without saving if the question is asked within a moment */
	static void answerLeaveIfAsked() {
		// polls for up to 2 s, every 100 ms
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			// only TRUE counts as asked; false or null means not yet, and the loop goes on until
			// the 2 s end
			boolean asked = AppHarness.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && "You want to leave me?".equals(((Dialog) w).getTitle())) {
						return true;
					}
					if (w instanceof Dialog && w.isShowing() && String.valueOf(((Dialog) w).getTitle()).startsWith("Name your")) {
						return false;
					}
				}
				return null;
			}) == Boolean.TRUE;
			if (asked) {
				answerLeave("Leave without saving");
				return;
			}
			AppHarness.sleep(100);
		}
	}

	/** clicks the showing button with the text or tooltip later on the event thread */
	static void clickLater(String text) {
		SwingUtilities.invokeLater(() -> AppHarness.click(text));
	}

	/** opens a new screener from the welcome pad and names it */
	static PickFilterPage newScreener(String label) {
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Welcome");
			return null;
		});
		SwingUtilities.invokeLater(() -> AppHarness.click("Create Stock Screener"));
		answer(dialog("Name your Stock Screener"), label, "OK");
		PickFilterPage page = app.waitForPage(PickFilterPage.class);
		assertEquals(label, AppHarness.onEdt(() -> page.summary.labelBox.getValue()));
		return page;
	}

	/** the account's own record of the label in the explorer's model, or null */
	static LoadTreeVodel.LoadNode myNode(String label) {
		return AppHarness.onEdt(() -> {
			// only screeners of the account; the label includes the group, as "group:name"
			LoadTreeVodel.LoadNode node = NavService.get().getMyNode(label, EyeType.pickFilter);
			return node;
		});
	}

	/**
	 * text of labels, text components and tree rows, from showing components only
	 */
	static String textOf(Container root) {
		StringBuilder text = new StringBuilder();
		List<Component> all = new ArrayList<>();
		collect(root, Component.class, all);
		for (Component c : all) {
			if (c instanceof javax.swing.JLabel) {
				text.append(((javax.swing.JLabel) c).getText()).append('\n');
			} else if (c instanceof javax.swing.text.JTextComponent) {
				text.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
			} else if (c instanceof javax.swing.JTree) {
				javax.swing.JTree tree = (javax.swing.JTree) c;
				for (int i = 0; i < tree.getRowCount(); i++) {
					text.append(tree.getPathForRow(i).getLastPathComponent()).append('\n');
				}
			}
		}
		return text.toString();
	}

	static <T extends Component> T first(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		// throws if no showing component of the type exists
		return found.get(0);
	}

	// J41

	@Test
	void publishMenuLinksTheRestApiAndTakesScreenshots() throws Exception {
		// the home page has the File and Publish menus of the other pages
		List<String> menus = AppHarness.onEdt(() -> Arrays.stream(S.frame.getJMenuBar().getComponents())
				.filter(c -> c instanceof JMenu).map(c -> ((JMenu) c).getText().trim()).toList());
		assertTrue(menus.containsAll(List.of("File", "Publish")), menus.toString());
		// an unsaved screener has no REST link
		PickFilterPage unsaved = newScreener("JA Unsaved");
		menu("Publish", "Publish for Rest API");
		AppHarness.waitFor("the unsaved message", () -> AppHarness.shownText().contains("Screener must be saved"));

		// a saved one gets its link on the clipboard
		NavTreeView explorer = openExplorer();
		click(explorer, "Large Cap", false);
		answerLeave("Leave without saving");
		PickFilterPage screener = nextPage(PickFilterPage.class, unsaved);
		AppHarness.onEdt(() -> {
			// emptied first, so a link left from before cannot pass the check
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
			return null;
		});
		menu("Publish", "Publish for Rest API");
		AppHarness.waitFor("the link message", () -> AppHarness.shownText().contains("pasted to your clipboard"));
		String url = clipboard();
		assertTrue(url.startsWith("www.northwind-trading.example/rest/get?key="), url);
		// the screener parameter is the encrypted text of the record id followed by "#pickFilter"
		assertTrue(url.contains("&screener=" + EncryptUtil.encrypt(screener.getRecordId() + "#pickFilter")), url);

		// screenshots go to the screenshots folder; the small size option makes them 200 pixels wide
		File folder = new File(EyeConstants.getPublicEqDir() + "/Screenshots/" + screener.getSimpleLabel());
		menu("Publish", "Screenshot");
		// the page shot's file name starts with "page."
		AppHarness.waitFor("the page screenshot", () -> shots(folder, "page.").size() == 1);
		menu("Publish", "Screenshot Options", "Use Small Size(200px width)");
		menu("Publish", "Screenshot Tab");
		// any jpg counts: the page shot and the tab shot make two
		AppHarness.waitFor("the tab screenshot", () -> shots(folder, "").size() == 2);
		File tab = shots(folder, "").stream().filter(f -> !f.getName().startsWith("page.")).findFirst().get();
		AppHarness.waitFor("the tab screenshot to be written", () -> tab.length() > 0);
		// a file longer than 0 may still be written to, so this pauses before reading its width
		AppHarness.sleep(500);
		assertEquals(200, ImageIO.read(tab).getWidth());
		AppHarness.onEdt(() -> {
			// back to the default size for later screenshots
			SwingRenderingService.get().screenshotOptions = null;
			return null;
		});

		// the blog post link goes to the website through the desktop's browser, which this run
		// lacks: the link lands on the clipboard, or the platform's refusal in the log
		menu("Publish", "Write a blog post");
		// either outcome passes, since the run may have no desktop browser
		AppHarness.waitFor("the browser's answer", () -> logText().contains("BROWSE action is not supported")
				|| clipboard().contains("wp-admin/post-new.php"));
	}

	// J39

	@Test
	void helpShowsTheQuickStartPageOfTheDockAndLinksTheGuides() throws Exception {
		// F1 (Window > Help) opens the help popup for the active dock: the page the help index of the
		// help host names for the record type, loaded in the help browser
		menu("Window", "Help");
		HelpBrowser help = waitForShowing(HelpBrowser.class);
		assertEquals("https://www.stockdesk.example/wiki/QuickStart/Home", urlOf(help));
		newScreener("JA Help");
		menu("Window", "Help");
		waitForHelpPage("https://www.stockdesk.example/wiki/QuickStart/StockScreener", "Stock screeners");

		// the toolbar's help button does the same on a screener
		AppHarness.onEdt(() -> {
			for (HelpBrowser h : AppHarness.findAll(HelpBrowser.class, h -> true)) {
				((com.jidesoft.popup.JidePopup) SwingUtilities.getAncestorOfClass(com.jidesoft.popup.JidePopup.class, h)).hidePopup();
			}
			return null;
		});
		AppHarness.click("<HTML>Help (F1)<br><i> Hold down for more options");
		waitForHelpPage("https://www.stockdesk.example/wiki/QuickStart/StockScreener", "Stock screeners");

		// holding the button offers the quick start guides, which open in the desktop's browser
		AbstractButton button = AppHarness.onEdt(() -> AppHarness.first(AbstractButton.class,
				b -> "<HTML>Help (F1)<br><i> Hold down for more options".equals(b.getToolTipText())));
		// the private field "pulldown" of EyeButton, read by reflection; renaming it breaks this
		// test
		java.lang.reflect.Field field = eye.swing.EyeButton.class.getDeclaredField("pulldown");
		field.setAccessible(true);
		JPopupMenu pulldown = (JPopupMenu) field.get(button);
		JMenuItem guide = item(pulldown.getComponents(), "Stock Screeners");
		SwingUtilities.invokeLater(guide::doClick);
		AppHarness.waitFor("the browser's answer", () -> logText().contains("BROWSE action is not supported")
				|| clipboard().contains("StockScreenerQuickStartOverview"));
	}

	// J40

	@Test
	void windowMenuResetsScalesClearsRefreshesAndTellsAbout() throws Exception {
		// font size, on the home page
		float scale = AppHarness.onEdt(() -> Sizes.scale(1f));
		PageVodel before = page();
		menu("Window", "Font +");
		// a step of 0.25: a scale of 1.0 becomes 1.25; the tolerance allows for float rounding
		AppHarness.waitFor("the bigger font", () -> Math.abs(Sizes.scale(1f) - (scale + 0.25f)) < 0.001f, 60_000);
		// the page is shown again in the new size
		HoldingPage bigger = nextPage(HoldingPage.class, before);
		menu("Window", "Font reset");
		AppHarness.waitFor("the reset font", () -> Math.abs(Sizes.scale(1f) - scale) < 0.001f, 60_000);
		nextPage(HoldingPage.class, bigger);

		// About tells the version and the log folder
		menu("Window", "About");
		Dialog about = dialog("About");
		String text = AppHarness.onEdt(() -> textOf(about));
		assertTrue(text.contains("version " + EyeConstants.VERSION), text);
		assertTrue(text.contains(Log.loggingDir.getAbsolutePath()), text);
		answer(about, null, "OK");

		// Clear Logs starts the client's log again
		menu("Window", "Clear Logs");
		AppHarness.waitFor("the logs to be cleared", () -> {
			String logs = logText();
			// the start message gone shows the old log content was removed, not just added to
			return logs.contains("Reset Logs") && !logs.contains("Starting EyeClient");
		});

		// Clear Cache empties the disk cache
		File cache = new File(EyeConstants.getEqDir() + "/cache");
		// the start must have filled the cache, or the clear below proves nothing
		assertTrue(count(cache) > 0, "the start fills the cache");
		menu("Window", "Clear Cache");
		AppHarness.waitFor("the cache to be cleared", () -> count(cache) == 0);

		// Refresh Explorer fetches the explorer again and says so
		menu("Window", "Refresh Explorer");
		AppHarness.waitFor("the refresh message", () -> AppHarness.shownText().contains("Refreshed Explorer"));

		// Reset view puts the docks back where they start
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Welcome");
			return null;
		});
		AppHarness.waitFor("the welcome pad", () -> !AppHarness.findAll(WelcomeView.class, w -> true).isEmpty());
		menu("Window", "Reset view");
		// the reset view hides the welcome pad, so its view disappears
		AppHarness.waitFor("the default docks", () -> AppHarness.findAll(WelcomeView.class, w -> true).isEmpty());

		// Go to a tab by name, on an editor page; a name no tab has is reported
		newScreener("JA Tabs");
		menu("Window", "Go To", "Tab by Name");
		typeTabName("zzz");
		AppHarness.waitFor("the unknown tab message", () -> AppHarness.shownText().contains("zzz is not a frame"));
		menu("Window", "Go To", "Tab by Name");
		typeTabName("Trading");
		AppHarness.waitFor("the Trading Rules tab", () -> S.docker.getActiveFrame() != null
				&& "Trading Rules".equals(S.docker.getActiveFrame().getKey()));
	}

	// helpers

	/** types the name into the Go To tab box and presses Enter */
	static void typeTabName(String name) {
		AtomicReference<JTextField> box = new AtomicReference<>();
		AppHarness.waitFor("the tab name box", () -> {
			for (JTextField f : AppHarness.findAll(JTextField.class,
					f -> SwingUtilities.getAncestorOfClass(com.jidesoft.popup.JidePopup.class, f) != null)) {
				box.set(f);
				return true;
			}
			return false;
		});
		AppHarness.onEdt(() -> {
			box.get().setText(name);
			// the listeners are called directly with an Enter press rather than through the event
			// queue
			for (java.awt.event.KeyListener l : box.get().getKeyListeners()) {
				l.keyPressed(new java.awt.event.KeyEvent(box.get(), java.awt.event.KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
			}
			return null;
		});
	}

	/** the screenshots in the folder whose names start with the prefix */
	static List<File> shots(File folder, String prefix) {
		File[] files = folder.listFiles(f -> f.getName().startsWith(prefix) && f.getName().endsWith(".jpg"));
		// listFiles gives null for a missing folder, so the list is then empty
		return files == null ? List.of() : List.of(files);
	}

	/** waits for a rendered page of the type other than the one before */
	static <P extends PageVodel> P nextPage(Class<P> type, PageVodel before) {
		AppHarness.waitFor("the next " + type.getSimpleName(), () -> page() != before && type.isInstance(page()) && page().isRendered());
		return type.cast(page());
	}

	/** waits for a showing component of the type */
	static <T extends Component> T waitForShowing(Class<T> type) {
		AppHarness.waitFor("a showing " + type.getSimpleName(), () -> !AppHarness.findAll(type, c -> true).isEmpty());
		return AppHarness.onEdt(() -> AppHarness.first(type, c -> true));
	}

	/** the address a help browser shows */
	static String urlOf(HelpBrowser help) {
		try {
			java.lang.reflect.Field url = HelpBrowser.class.getDeclaredField("url");
			url.setAccessible(true);
			return (String) url.get(help);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** waits for a showing help browser on the address that has loaded the page of the title */
	static void waitForHelpPage(String url, String title) throws Exception {
		java.lang.reflect.Field engine = HelpBrowser.class.getDeclaredField("engine");
		engine.setAccessible(true);
		// the harness's TIMEOUT bounds the wait
		long end = System.currentTimeMillis() + AppHarness.TIMEOUT;
		while (true) {
			for (HelpBrowser help : AppHarness.onEdt(() -> AppHarness.findAll(HelpBrowser.class, h -> url.equals(urlOf(h))))) {
				javafx.scene.web.WebEngine web = (javafx.scene.web.WebEngine) engine.get(help);
				if (web != null) {
					// getTitle must run on the FX thread; get blocks until it has, without a
					// timeout
					java.util.concurrent.FutureTask<String> loaded = new java.util.concurrent.FutureTask<>(web::getTitle);
					javafx.application.Platform.runLater(loaded);
					if (title.equals(loaded.get())) {
						return;
					}
				}
			}
			if (System.currentTimeMillis() > end) {
				AppHarness.screenshot("help");
				throw new AssertionError("No help browser showed " + title + " from " + url);
			}
			AppHarness.sleep(200);
		}
	}

	/** the text on the clipboard, or "" */
	static String clipboard() {
		return AppHarness.onEdt(() -> {
			java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			return clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
					? (String) clipboard.getData(DataFlavor.stringFlavor) : "";
		});
	}

	/** the text of the client's log files */
	static String logText() {
		StringBuilder text = new StringBuilder();
		// no logging folder or no files gives ""
		File[] files = Log.loggingDir == null ? null : Log.loggingDir.listFiles(File::isFile);
		if (files != null) {
			for (File f : files) {
				try {
					// read in the platform's default charset
					text.append(new String(java.nio.file.Files.readAllBytes(f.toPath())));
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return text.toString();
	}

	/** the number of files below the folder */
	static int count(File folder) {
		File[] files = folder.listFiles();
		int n = 0;
		if (files != null) {
			for (File f : files) {
				// counts files at every depth; folders themselves are not counted
				n += f.isDirectory() ? count(f) : 1;
			}
		}
		return n;
	}

	/** shows the explorer dock and waits for its tree */
	static NavTreeView openExplorer() {
		AppHarness.onEdt(() -> {
			S.docker.showFrame("Explorer");
			return null;
		});
		// a tree with rows shows the explorer has loaded
		AppHarness.waitFor("the explorer", () -> !AppHarness.findAll(NavTreeView.class, v -> v.tree != null && v.tree.getRowCount() > 0).isEmpty());
		return AppHarness.onEdt(() -> AppHarness.first(NavTreeView.class, v -> true));
	}

	/** the names of the records (leaves) the explorer shows */
	static List<String> leaves(NavTreeView view) {
		return AppHarness.onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < view.tree.getRowCount(); i++) {
				Object node = view.tree.getPathForRow(i).getLastPathComponent();
				if (node instanceof LoadTreeVodel.LoadNode) {
					names.add(((LoadTreeVodel.LoadNode) node).getName());
				}
			}
			return names;
		});
	}

	/**
	 * reads the tree, so it is called on the event thread; a missing record throws an
	 * AssertionError
	 */
	static TreePath pathOf(NavTreeView view, String name) {
		for (int i = 0; i < view.tree.getRowCount(); i++) {
			TreePath path = view.tree.getPathForRow(i);
			Object node = path.getLastPathComponent();
			if (node instanceof LoadTreeVodel.LoadNode && name.equals(((LoadTreeVodel.LoadNode) node).getName())) {
				return path;
			}
		}
		throw new AssertionError("No record " + name + " in the explorer");
	}

	/** presses the right mouse button on the group's row, for its menu */
	static void clickGroup(NavTreeView view, String name) {
		SwingUtilities.invokeLater(() -> {
			TreePath path = null;
			for (int i = 0; i < view.tree.getRowCount() && path == null; i++) {
				Object node = view.tree.getPathForRow(i).getLastPathComponent();
				// group rows are ControlNodes that are not LoadNodes; the first with the name is
				// taken
				if (!(node instanceof LoadTreeVodel.LoadNode) && name.equals(((eye.vodel.common.screen.controltree.ControlNode) node).getName())) {
					path = view.tree.getPathForRow(i);
				}
			}
			Rectangle r = view.tree.getPathBounds(path);
			view.tree.dispatchEvent(new MouseEvent(view.tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + r.width / 2, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
		});
	}

	/** presses the mouse on the record's row: the left button opens it, the right one its menu */
	static void click(NavTreeView view, String name, boolean popup) {
		SwingUtilities.invokeLater(() -> {
			Rectangle r = view.tree.getPathBounds(pathOf(view, name));
			int x = r.x + r.width / 2;
			int y = r.y + r.height / 2;
			view.tree.dispatchEvent(new MouseEvent(view.tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, popup,
					popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
		});
	}

	static NavButtonToggle toggle(EyeType type) {
		return AppHarness.onEdt(() -> AppHarness.first(NavButtonToggle.class, t -> t.type == type));
	}

	static void setSearch(NavTreeView view, String text) {
		AppHarness.onEdt(() -> {
			view.searchBox.getTextField().setText(text);
			return null;
		});
	}

	/** clicks a menu bar item later on the event thread, so a modal dialog it opens does not block the test */
	static void menu(String... path) {
		AtomicReference<JMenuItem> found = new AtomicReference<>();
		AppHarness.onEdt(() -> {
			Component[] items = S.frame.getJMenuBar().getComponents();
			JMenuItem item = null;
			for (String label : path) {
				item = null;
				for (Component c : items) {
					// matched without case and trimmed; if several items match, the last one is
					// taken
					if (c instanceof JMenuItem && label.equalsIgnoreCase(((JMenuItem) c).getText().trim())) {
						item = (JMenuItem) c;
					}
				}
				if (item == null) {
					throw new AssertionError("No menu item '" + label + "' in " + String.join(" > ", path));
				}
				if (item instanceof JMenu) {
					// a menu is opened into for the next label of the path
					items = ((JMenu) item).getMenuComponents();
				}
			}
			found.set(item);
			return null;
		});
		SwingUtilities.invokeLater(() -> found.get().doClick());
	}

	/** clicks the item of the showing popup menu later on the event thread */
	static void popupItem(String text) {
		AtomicReference<JMenuItem> found = new AtomicReference<>();
		AppHarness.waitFor("the menu item " + text, () -> {
			for (JPopupMenu menu : AppHarness.findAll(JPopupMenu.class, m -> true)) {
				// item also searches sub menus
				found.set(item(menu.getComponents(), text));
				if (found.get() != null) {
					return true;
				}
			}
			return false;
		});
		SwingUtilities.invokeLater(() -> found.get().doClick());
	}

	/** the menu item of the text among the items, or in their sub menus */
	static JMenuItem item(Component[] items, String text) {
		for (Component c : items) {
			if (c instanceof JMenuItem && text.equalsIgnoreCase(((JMenuItem) c).getText().trim())) {
				return (JMenuItem) c;
			}
			if (c instanceof JMenu) {
				JMenuItem inner = item(((JMenu) c).getMenuComponents(), text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/** waits for a showing dialog that shows the text */
	static Dialog dialogWithText(String text) {
		AtomicReference<Dialog> found = new AtomicReference<>();
		AppHarness.waitFor("the dialog saying " + text, () -> {
			for (Window w : Window.getWindows()) {
				// tags stripped, so text in HTML labels matches
				if (w instanceof Dialog && w.isShowing() && textOf(w).replaceAll("<[^>]*>", "").contains(text)) {
					found.set((Dialog) w);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** waits for a showing dialog whose title contains the text */
	static Dialog dialog(String title) {
		AtomicReference<Dialog> found = new AtomicReference<>();
		AppHarness.waitFor("the dialog " + title, () -> {
			for (Window w : Window.getWindows()) {
				// the title need only contain the text, unlike the exact match in BacktestJobsTest
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle() != null
						&& ((Dialog) w).getTitle().contains(title)) {
					found.set((Dialog) w);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** types the text into the dialog's first text field (if text is not null) and presses the button */
	static void answer(Dialog dialog, String text, String button) {
		SwingUtilities.invokeLater(() -> {
			if (text != null) {
				List<JTextField> fields = new ArrayList<>();
				collect(dialog, JTextField.class, fields);
				// the first showing text field of the dialog
				fields.get(0).setText(text);
			}
			AppHarness.button(dialog, button).doClick();
		});
		AppHarness.waitFor("the dialog to close", () -> !dialog.isShowing());
		// the frame is made active again, so later shown text comes from the main window
		AppHarness.reactivateFrame();
	}

	static <T> void collect(Component c, Class<T> type, List<T> found) {
		// only showing components are collected, but the walk goes into every container
		if (type.isInstance(c) && c.isShowing()) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	static PageVodel page() {
		return AppHarness.page();
	}
}
