/*
 * Runs a fixed order of steps against the shared in-process server, each test starting where the
 * one before left the program. The administrator account checks that settings save as they change
 * and read back on a fresh page, then uses the admin panel and the Debug menu. A professor then
 * creates a course and imports a homework, and a student joins using the course's name as its
 * code, backtests the homework and submits it. Results are read through shown(), and buttons that
 * open modal dialogs are pressed through clickLater.
 */
package eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.AppHarness;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.AccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel;
import eye.service.AuthService;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.integration.TradeKingService;
import eye.swing.S;
import eye.swing.common.ComboBoxView;
import eye.swing.common.TextBoxView;
import eye.transfer.EyeTable;
import eye.util.NamedObject;
import eye.vodel.FieldVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.school.HomeworkSummaryVodel;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Account settings, the admin panel and the Debug menu (as the administrator "test"), then a course
 * from both sides: the professor creates it and sets a homework, a student joins it by its code,
 * backtests the homework and submits it. The tests run in order, each on what the one before left.
 */
@ExtendWith(AppHarness.OnFailure.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountJobsTest {

	/**
	 * Both the course's name and the code the student types to join it.
	 */
	static final String COURSE = "Value 101";
	/**
	 * The homework the professor imports and the student submits; the import list must offer a
	 * record of this name.
	 */
	static final String HOMEWORK = "Find Value Stocks";

	static AppHarness app;

	@BeforeAll
	static void start() throws Exception {
		app = AppHarness.start();
		// The first three tests run as this account.
		loginAs("test", "test");
	}

	@Test
	@Order(1)
	void accountSettingsSaveAsTheyChange() {
		AccountPage page = openAccountSettings();
		assertEquals(false, page.summary.sendEmail.getValue());
		// The page's field was false just before, so one click turns it on; the checkbox is found
		// by its text in any showing window.
		AppHarness.click("Send me e-mail when my watchlists signal a trade");
		// a change made while the last one is still being saved is not saved
		AppHarness.waitFor("the e-mail setting to be saved", () -> !S.root.isPreparingUpdate());
		editText(page.summary.labelBox, "Tess Administrator");
		// The label is first awaited in the login data, then the save must finish before the
		// brokerage change below starts.
		AppHarness.waitFor("the saved label to reach the login data", () -> "Tess Administrator".equals(AuthService.get().getUserLabel()));
		AppHarness.waitFor("the label to be saved", () -> !S.root.isPreparingUpdate());

		// the brokerage is picked among those the program knows: no other name can be saved
		assertEquals("[Simulator, Ally Invest, Interactive Brokers]", AppHarness.onEdt(() -> String.valueOf(page.summary.brokerage.getSource())));
		// Each pick waits both for the brokerage service to switch and for the save to finish, so
		// the picks never overlap; the account ends on the simulator.
		pickBrokerage(page, "Ally Invest");
		AppHarness.waitFor("Ally", () -> BrokerageService.get() instanceof TradeKingService && !S.root.isPreparingUpdate());
		pickBrokerage(page, "Simulator");
		AppHarness.waitFor("the simulator again", () -> BrokerageService.get() instanceof SimBrokerageService && !S.root.isPreparingUpdate());

		// a fresh account page shows what the server kept
		goHome();
		AccountPage again = openAccountSettings();
		assertEquals(true, again.summary.sendEmail.getValue());
		assertEquals("Tess Administrator", again.summary.labelBox.getValue());
		assertEquals("Simulator", again.summary.brokerage.getValue().getName());
		// Besides the field's value, the rendered checkbox must be selected too.
		assertTrue(AppHarness.onEdt(() -> AppHarness.first(JCheckBox.class, b -> b.getText().startsWith("Send me e-mail")).isSelected()));
	}

	@Test
	@Order(2)
	void adminPanelListsAccountsAndImportsAScreener() {
		AccountPage page = openAccountSettings();
		// The steps below all go through the admin panel.
		assertNotNull(page.admin);
		AppHarness.click("Show accounts");
		// Polls until the source is set and has at least four rows, read on the event thread.
		AppHarness.waitFor("the accounts table", () -> page.admin.users.getSource() != null && page.admin.users.getSource().getRowCount() >= 4);
		EyeTable accounts = page.admin.users.getSource().getTable();
		int names = accounts.findColumn("name");
		boolean student = false;
		// The |= gathers over every row, so the accounts may come in any order.
		for (int row = 0; row < accounts.getRowCount(); row++) {
			student |= "student@example.org".equals(accounts.get(row, names));
		}
		assertTrue(student);

		// a rename needs the old and the new category, one a line
		typeAdmin("Value");
		// Only one line, "Value", is typed, so the rename is refused.
		clickLater("Rename Category");
		AppHarness.waitFor("the two lines message", () -> shown().contains("Must have exactly two lines"));

		// The message checked below names the label given on the first line here.
		typeAdmin("label: Admin Imported Screen\ndescription: imported by the admin panel\n");
		AppHarness.click("import stock screener");
		AppHarness.waitFor("the import message", () -> shown().contains("Imported Admin Imported Screen as record"));
	}

	@Test
	@Order(3)
	void debugMenuReportsResizesAndReloads() {
		// goHome returns the settled home page, whose record id the report must show.
		HoldingPage home = goHome();
		AppHarness.clickMenu("Debug", "Report Id");
		AppHarness.waitFor("the id report", () -> shown().contains(" id:" + home.getRecordId()));

		AppHarness.clickMenu("Debug", "Resize", "Resize For Video");
		// The frame's size is read on the event thread until it is exactly 1280 by 720.
		AppHarness.waitFor("the video size", () -> S.frame.getWidth() == 1280 && S.frame.getHeight() == 720);

		AppHarness.clickMenu("Debug", "Toggle Super Admin");
		AppHarness.waitFor("super admin mode", () -> shown().contains("Super Admin mode is now true"));
		assertTrue(AuthService.get().superAdminMode);
		AppHarness.clickMenu("Debug", "Toggle Super Admin");
		// Toggled back so later tests run with the mode off; this check reads the flag right after
		// clickMenu returns, which relies on the toggle finishing within the menu item's action.
		assertTrue(!AuthService.get().superAdminMode);

		AppHarness.clickMenu("Debug", "Report On Server Status");
		AppHarness.waitFor("the server status", () -> shown().contains("Stand-in server"));

		AppHarness.clickMenu("Debug", "Report Memory");
		AppHarness.waitFor("the memory report", () -> shown().contains("allocated: ") && shown().contains(" MB"));

		// The home page was already showing, so only a new root view tells that the reload
		// happened.
		Object view = AppHarness.onEdt(() -> S.root);
		AppHarness.clickMenu("Debug", "Reload");
		AppHarness.waitFor("the reloaded home page", () -> S.root != view && AppHarness.page() instanceof HoldingPage
				&& AppHarness.page().isRendered());
	}

	@Test
	@Order(4)
	void professorCreatesACourseAndSetsAHomework() {
		// login logs the administrator out first, since the page is not the login page.
		loginAs("professor@example.org", "professor");
		welcome("Create Course");
		AppHarness.waitFor("the new course dialog", () -> dialog("Create Course") != null);
		// OK with the name left empty must be refused with a message.
		clickLater("OK");
		AppHarness.waitFor("the missing name message", () -> shown().contains("A course needs a name"));
		AppHarness.onEdt(() -> {
			// The name field is the showing text field whose window is the Create Course dialog.
			AppHarness.first(JTextField.class, f -> SwingUtilities.getWindowAncestor(f) == dialog("Create Course")).setText(COURSE);
			return null;
		});
		clickLater("OK");
		// A record id marks the course as saved, not just shown.
		AppHarness.waitFor("the created course", () -> AppHarness.page() instanceof CoursePage && AppHarness.page().isRendered()
				&& AppHarness.page().getRecordId() != null);
		CoursePage course = (CoursePage) AppHarness.page();
		assertEquals(COURSE, course.summary.pageName.getValue());

		AppHarness.click("Find homeworks to import");
		// Polls, since the import list fills in after the button; node searches the tree
		// depth-first.
		AppHarness.waitFor("the homeworks to import", () -> node(course.summary.importHomework, n -> HOMEWORK.equals(n.getName())) != null);
		// a screener has no grading criteria, so a student could not get its homework report (J36)
		assertNull(AppHarness.onEdt(() -> node(course.summary.importHomework, n -> "Value Dividend Payers".equals(n.getName()))));
		AppHarness.onEdt(() -> {
			// Running the node is what adds the homework; the next wait finds it under the
			// course's homeworks.
			node(course.summary.importHomework, n -> HOMEWORK.equals(n.getName())).run();
			return null;
		});
		AppHarness.waitFor("the imported homework", () -> node(course.summary.homeworks, n -> HOMEWORK.equals(n.getName())) != null);

		AppHarness.onEdt(() -> {
			S.docker.showFrame("Student Homeworks");
			return null;
		});
		// The dock is shown first and its source awaited before Reload homeworks is pressed; the
		// new column is named after the homework.
		AppHarness.waitFor("the grade table", () -> course.studentHomeworks.getSource() != null);
		clickWhenShown("Reload homeworks");
		AppHarness.waitFor("the homework's grade column", () -> course.studentHomeworks.getSource().getTable().getColumnNames()
				.contains(HOMEWORK + " grade"));
	}

	@Test
	@Order(5)
	void studentJoinsTheCourseByItsCode() {
		// Marked paid by loginAs, so this account reaches the home page here although StartTest
		// expects it unpaid when that test logs it in.
		loginAs("student@example.org", "student");
		AccountPage page = openAccountSettings();
		AppHarness.click("Join Course");
		AppHarness.waitFor("the join dialog", () -> dialog("Join Class") != null);
		// This first try has no student id and must be refused.
		clickLater("Join Private Course");
		AppHarness.waitFor("the student id message", () -> shown().contains("must enter your student id"));
		AppHarness.onEdt(() -> {
			// "Value 102" is a code no course has, so the next try is refused by the server.
			page.summary.studentId.setValue("S-42", true);
			page.summary.privateCourse.setValue("Value 102", true);
			return null;
		});
		// the server's refusal stays in view after the dialog closes
		clickLater("Join Private Course");
		// The dialog closes on that refusal, so the message is looked for among every showing
		// text, and the dialog is then opened again.
		AppHarness.waitFor("the closed join dialog", () -> dialog("Join Class") == null);
		AppHarness.waitFor("the wrong code message", () -> AppHarness.shownText().contains("No course has the code Value 102"));
		AppHarness.click("Join Course");
		AppHarness.waitFor("the join dialog", () -> dialog("Join Class") != null);
		AppHarness.onEdt(() -> {
			page.summary.privateCourse.setValue(COURSE, true);
			return null;
		});
		clickLater("Join Private Course");
		AppHarness.waitFor("the joined message", () -> shown().contains("You have joined " + COURSE));
		// The course page opens only after this OK closes the joined message.
		clickLater("OK");
		AppHarness.waitFor("the joined course", () -> AppHarness.page() instanceof CoursePage && AppHarness.page().isRendered());
		assertEquals(COURSE, ((CoursePage) AppHarness.page()).summary.pageName.getValue());
	}

	@Test
	@Order(6)
	void studentBacktestsAndSubmitsTheHomework() {
		goHome();
		// welcome goes home again before it presses the button.
		welcome("Work On Homework");
		AppHarness.waitFor("the course", () -> AppHarness.page() instanceof CoursePage && AppHarness.page().isRendered());
		CoursePage course = (CoursePage) AppHarness.page();
		AppHarness.waitFor("the student's homework", () -> node(course.summary.homeworks, n -> HOMEWORK.equals(n.getName())) != null);
		AppHarness.onEdt(() -> {
			node(course.summary.homeworks, n -> HOMEWORK.equals(n.getName())).run();
			return null;
		});
		HomeworkFilterPage homework = app.waitForPage(HomeworkFilterPage.class);
		// Kept to find this same homework in the course after it is submitted.
		long id = homework.getRecordId();
		// the homework has no period of its own, so it is backtested over the default one
		assertEquals(new Date("1/1/2014"), ((HomeworkSummaryVodel) homework.summary).range.low.getValue());

		clickLater("Evaluate homework");
		AppHarness.waitFor("the backtest dialog", () -> dialog("Backtest") != null);
		clickLater("Run");
		// 60 seconds instead of the usual 30, since the backtest runs before the report opens.
		AppHarness.waitFor("the homework report", () -> dialog("Homework report") != null, 60_000);
		// Read from text: both of the two criteria passed.
		AppHarness.waitFor("the grade", () -> shown().contains("2 out of 2 criteria passed: 100%"));
		clickLater("Submit homework");
		AppHarness.waitFor("the way back to the course", () -> AppHarness.page() instanceof CoursePage && AppHarness.page().isRendered());

		// the submitted homework comes back graded and complete
		AppHarness.onEdt(() -> {
			// Long.valueOf(id).equals matches only a node id that is a Long of the same value.
			node(((CoursePage) AppHarness.page()).summary.homeworks, n -> Long.valueOf(id).equals(n.id)).run();
			return null;
		});
		HomeworkFilterPage submitted = app.waitForPage(HomeworkFilterPage.class);
		assertEquals(100.0, submitted.homeworkScore.getValue());
		assertTrue(submitted.isComplete());
	}

	// ---- helpers

	static void loginAs(String name, String password) {
		// An unpaid account stays on the login page, so without this the wait for the home page
		// would time out.
		app.server.setPaid(name, true);
		app.login(name, password);
		app.waitForPage(HoldingPage.class);
		// Confirms the session belongs to this account, not to one left from an earlier test.
		assertEquals(name, AuthService.get().getUserName());
	}

	static HoldingPage goHome() {
		return AppHarness.goHome();
	}

	/** presses a button of the home page's Welcome tab */
	static void welcome(String button) {
		goHome();
		// Each poll asks for the Welcome dock until a showing button carries the text; the click
		// comes after, from the test thread.
		AppHarness.waitFor("the Welcome tab", () -> {
			if (S.docker != null) {
				S.docker.showFrame("Welcome");
			}
			return !AppHarness.findAll(AbstractButton.class, b -> button.equals(b.getText())).isEmpty();
		});
		AppHarness.click(button);
	}

	static AccountPage openAccountSettings() {
		welcome("Account Settings");
		AccountPage page = app.waitForPage(AccountPage.class);
		// The page must be the logged-in account's own record.
		assertEquals(EqClientAuthService.get().myAccount.getRecordId(), page.getRecordId());
		return page;
	}

	static void clickWhenShown(String text) {
		// Waits until a button with that text or tooltip shows, then clicks it on the event
		// thread, blocking until its action returns.
		AppHarness.waitFor("the button " + text, () -> !AppHarness.findAll(AbstractButton.class,
				b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).isEmpty());
		AppHarness.click(text);
	}

	/** clicks later, for buttons that open a modal dialog */
	static void clickLater(String text) {
		AppHarness.waitFor("the button " + text, () -> !AppHarness.findAll(AbstractButton.class,
				b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).isEmpty());
		// invokeLater returns at once, so the test thread stays free to poll while the dialog's
		// own event loop keeps the click's action from returning.
		SwingUtilities.invokeLater(() -> AppHarness.click(text));
	}

	/**
	 * Returns the first showing dialog with exactly this title, or null when none is showing.
	 */
	static Dialog dialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
				return (Dialog) w;
			}
		}
		return null;
	}

	/** types into a field of the page the way a user does: its editor, then Enter */
	static void editText(FieldVodel<String> field, String text) {
		// showEditor puts a text field under the widget; the wait below finds it there before
		// typing.
		AppHarness.onEdt(() -> {
			((TextBoxView) field.getWidget()).showEditor();
			return null;
		});
		AppHarness.waitFor("the editor", () -> !AppHarness.findAll(JTextField.class,
				f -> SwingUtilities.isDescendingFrom(f, (TextBoxView) field.getWidget())).isEmpty());
		AppHarness.onEdt(() -> {
			JTextField editor = AppHarness.first(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, (TextBoxView) field.getWidget()));
			editor.setText(text);
			// The Enter press is dispatched straight to the editor, so keyboard focus does not
			// matter.
			editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
	}

	/** picks the brokerage among the account page's choices, as a user does */
	static void pickBrokerage(AccountPage page, String name) {
		AppHarness.onEdt(() -> {
			JComboBox<NamedObject> combo = ((ComboBoxView) page.summary.brokerage.getWidget()).combo;
			for (int i = 0; i < combo.getItemCount(); i++) {
				if (name.equals(combo.getItemAt(i).getName())) {
					// setSelectedIndex fires the combo's own events, as a user's pick would; a
					// name not among the items leaves the selection as it was, and the last match
					// wins.
					combo.setSelectedIndex(i);
				}
			}
			return null;
		});
	}

	static void typeAdmin(String text) {
		AppHarness.onEdt(() -> {
			// Takes the first editable text area whose grandparent's class is the admin view,
			// matched by its name as a string.
			AppHarness.first(JTextArea.class, a -> a.isEditable() && a.getParent() != null
					&& a.getParent().getParent() != null && a.getParent().getParent().getClass().getName().equals("eye.swing.stock.AdminView"))
					.setText(text);
			return null;
		});
	}

	static LoadTreeVodel.LoadNode node(LoadTreeVodel tree, Predicate<LoadTreeVodel.LoadNode> which) {
		// Visits every node under the root and returns the first LoadNode that passes, or null;
		// other node types are skipped.
		Enumeration<?> nodes = tree.root.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			Object node = nodes.nextElement();
			if (node instanceof LoadTreeVodel.LoadNode && which.test((LoadTreeVodel.LoadNode) node)) {
				return (LoadTreeVodel.LoadNode) node;
			}
		}
		return null;
	}

	/** the showing texts and the reports kept in the Messages dock, without html, one space apart */
	static String shown() {
		// Tags turn into spaces before whitespace runs collapse to one, so "<b>Imported</b> X"
		// becomes " Imported X" and matches the plain phrases tested above.
		return (AppHarness.shownText() + AppHarness.messages()).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
	}
}
