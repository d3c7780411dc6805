/*
 * Drives the real program through its login page against an in-process server that every test of
 * the JVM shares. A wrong password and an unpaid account each leave a login page that keeps the
 * server's refusal and shows it on screen. The paid account reaches the home page, where every
 * record the navigation service holds must appear in the Explorer tree, and then logs out.
 * AppHarness.start returns on whatever page is showing, so login logs out first when needed.
 */
package eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.swing.S;
import eye.swing.pick.HoldingView;
import eye.swing.stock.NavTreeView;

import java.awt.AWTEvent;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The program's start against the in-process stand-in: the three outcomes of a login, and logging out. */
@ExtendWith(AppHarness.OnFailure.class)
class StartTest {

	@Test
	void wrongPasswordStaysOnTheLoginPageWithTheServersMessage() throws Exception {
		AppHarness app = AppHarness.start();
		// login returns only once the page object has changed and is rendered, so a refused login
		// must bring up a new login page; waitForPage then waits for it to settle before its
		// exception is read.
		app.login(AppHarness.USER, "not-the-password");
		LoginPage page = app.waitForPage(LoginPage.class);
		assertNotNull(page.loginException);
		assertEquals("Unknown user or wrong password.", page.loginException.getMessage());
		// The field shows the page kept the exception; this wait shows the text also reached a
		// showing label, button or text component.
		AppHarness.waitFor("the message to show", () -> AppHarness.shownText().contains("Unknown user or wrong password."));
	}

	@Test
	void unpaidAccountShowsTheSubscriptionMessage() throws Exception {
		AppHarness app = AppHarness.start();
		app.login(AppHarness.UNPAID_USER, AppHarness.UNPAID_PASSWORD);
		LoginPage page = app.waitForPage(LoginPage.class);
		assertNotNull(page.loginException);
		String message = page.loginException.getMessage();
		if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			assertTrue(message.startsWith("You need a new subscription"), message);
		} else {
			// EqClientAuthService opens the pricing page before it throws the subscription message;
			// where the platform cannot browse (Xvfb), that call's failure is the message shown.
			assertEquals("The BROWSE action is not supported on the current platform!", message);
		}
		// Whichever branch accepted the text, that same text must reach the screen.
		AppHarness.waitFor("the message to show", () -> AppHarness.shownText().contains(message));
	}

	/**
	 * Walks the model itself from node, adding it and every descendant whether or not its row is
	 * expanded; the set keeps each node once.
	 */
	private static void addNodes(TreeModel model, Object node, Set<Object> nodes) {
		nodes.add(node);
		for (int i = 0; i < model.getChildCount(node); i++) {
			addNodes(model, model.getChild(node, i), nodes);
		}
	}

	@Test
	void paidAccountReachesTheHomePageWithItsExplorerAndLogsOut() throws Exception {
		// the terms dialog of the first login: JOptionPane reads a message as HTML only up to its first line break
		List<Object> terms = new ArrayList<>();
		// Registered before the login so it sees the terms dialog open; the dialog's first content
		// component is cast as the option pane whose message is recorded. The listener stays
		// registered for the rest of the JVM.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog
					&& "Accept Terms and Conditions?".equals(((Dialog) e.getSource()).getTitle())) {
				terms.add(((JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0)).getMessage());
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		AppHarness app = AppHarness.startLoggedIn();
		app.waitForPage(HoldingPage.class);
		// get(0) needs a terms dialog to have opened during startLoggedIn's login; with no login
		// or no dialog it throws.
		String message = terms.get(0).toString();
		assertTrue(message.startsWith("<html>") && !message.contains("\n"), message);
		assertInstanceOf(HoldingView.class, AppHarness.onEdt(() -> S.root));
		// the explorer: the home table of AccountControl/getHome, shown in the Explorer dock
		Collection<LoadNode> records = NavService.get().refs.values();
		assertFalse(records.isEmpty());
		AppHarness.onEdt(() -> {
			// Only showing components are searched, so the Explorer dock is brought up before its
			// tree is looked for.
			S.docker.showFrame("Explorer");
			return null;
		});
		// Polls until a showing explorer view has at least one row, since the tree fills in after
		// the dock shows.
		AppHarness.waitFor("the explorer's tree", () -> !AppHarness.findAll(NavTreeView.class, v -> v.tree.getRowCount() > 0).isEmpty());
		Set<Object> shown = AppHarness.onEdt(() -> {
			JTree tree = AppHarness.first(NavTreeView.class, v -> true).tree;
			Set<Object> nodes = new HashSet<>();
			addNodes(tree.getModel(), tree.getModel().getRoot(), nodes);
			return nodes;
		});
		for (LoadNode record : records) {
			assertTrue(shown.contains(record), record + " is not in the explorer");
		}

		// logout waits for the settled login page, so the check below reads the page after the
		// change.
		app.logout();
		assertInstanceOf(LoginPage.class, AppHarness.page());
	}
}
