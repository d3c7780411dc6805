package eye;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.swing.LoginView;
import eye.swing.S;
import eye.vodel.page.AbstractApp;
import eye.vodel.page.DefaultApp;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestWatcher;

import standin.server.StandInServer;

/**
 * Runs the program for job tests: one stand-in server on a free port and one program per JVM
 * (the program keeps its state in statics), started as DefaultApp starts it. Tests log in through
 * the login page's own fields, then drive the frame with the helpers below. Add
 * {@code @ExtendWith(AppHarness.OnFailure.class)} for a screenshot (target/screenshots) of a
 * failed test.
 */
public final class AppHarness {

	/** an account of stubs/standin/accounts.properties, set paid by start() */
	public static final String USER = "demo@example.org";
	public static final String PASSWORD = "demo";
	/** an account of the same file left unpaid */
	public static final String UNPAID_USER = "student@example.org";
	public static final String UNPAID_PASSWORD = "student";

	/**
	 * The default wait of every waitFor, in milliseconds.
	 */
	public static final long TIMEOUT = 30_000;

	/**
	 * Set once by start() under its lock. Later calls reuse it because the program keeps its state
	 * in statics.
	 */
	private static AppHarness instance;

	public final StandInServer server;
	/** the temp dir that holds the server's data ("data") and the program's user.home ("home") */
	public final File dir;

	private AppHarness(StandInServer server, File dir) {
		this.server = server;
		this.dir = dir;
	}

	/**
	 * Starts the stand-in and the program once per JVM (the first page is the login page), and
	 * waits until a page is rendered.
	 */
	public static synchronized AppHarness start() throws Exception {
		if (instance == null) {
			// A fresh temp dir per JVM, so server data and user.home never carry over from an
			// earlier run.
			File dir = Files.createTempDirectory("eye-app").toFile();
			// Must run before any host name is looked up, because the JVM reads the hosts file
			// only once.
			String downloadAddress = resolveDownloadHosts(dir);
			File home = new File(dir, "home");
			home.mkdirs();
			// Set before the program starts, so its settings land under the temp dir.
			System.setProperty("user.home", home.getPath());
			// the help browser is JavaFX, which needs GTK 3; AWT (browser, clipboard) would load GTK 2 first
			System.setProperty("jdk.gtk.version", "3");
			// the program and its help browser trust the stand-in's certificate for the HTTPS hosts
			System.setProperty("javax.net.ssl.trustStore", "stubs/standin/tls/standin-trust.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "standin");
			StandInServer server = new StandInServer(new File(dir, "data"), new File("stubs/standin/accounts.properties"));
			// Port 0 lets the system pick a free port, and the chosen port is returned.
			int port = server.start(0);
			// Forwards the fixed ports 80 and 443 of this run's address to the server's plain and
			// TLS listeners.
			forward(downloadAddress, 80, port);
			forward(downloadAddress, 443, server.startTls(0));
			server.setPaid(USER, true);
			Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
			// Set before the program's thread starts, so it is in place when the program reads it.
			System.setProperty(AbstractApp.SERVER_SETTING, "http://localhost:" + port + "/");
			Thread main = new Thread(() -> DefaultApp.main(), "main");
			// Daemon, so the program's thread does not keep the test JVM alive.
			main.setDaemon(true);
			main.start();
			// Assigned only after every step succeeded, so a start that throws leaves instance
			// null.
			instance = new AppHarness(server, dir);
		}
		// Waited on every call, not only the first, so each caller gets a rendered page.
		waitFor("the first page", () -> page() != null && page().isRendered());
		return instance;
	}

	/**
	 * The program fetches fixed URLs of its download hosts (port 80) and of its HTTPS hosts (443). A
	 * hosts file maps the names of stubs/hosts to a loopback address of this run, whose ports 80 and
	 * 443 are forwarded to the stand-in's listeners.
	 * The JVM reads the hosts file once, so this must come before the first name look-up.
	 */
	private static String resolveDownloadHosts(File dir) throws Exception {
		Random random = new Random();
		// A random loopback address 127.x.y.z with x and z in 1..250 and y in 0..249, so two runs
		// rarely share ports 80 and 443.
		String address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
		// Keeps localhost resolvable, since the JVM resolves names from this file instead of the
		// system's resolver.
		StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
		for (String line : Files.readAllLines(new File("stubs/hosts").toPath())) {
			String[] parts = line.trim().split("\\s+");
			// Takes only two-field lines ("address name") that are not comments or localhost. Each
			// name is pointed at this run's address, whatever address the file gives it.
			if (parts.length == 2 && !line.startsWith("#") && !parts[1].equals("localhost")) {
				hosts.append(address).append(' ').append(parts[1]).append('\n');
			}
		}
		File file = new File(dir, "hosts");
		Files.writeString(file.toPath(), hosts);
		System.setProperty("jdk.net.hosts.file", file.getPath());
		// A wrong answer means names were resolved before the property was set, and the JVM will
		// not reread the file.
		if (!InetAddress.getByName("download.stockdata.example").getHostAddress().equals(address)) {
			throw new IllegalStateException("Names were looked up before AppHarness set jdk.net.hosts.file");
		}
		return address;
	}

	/** while set, each connection to the download and HTTPS hosts waits this long, as on a slow start */
	public static volatile long hostsDelay;

	/** copies every connection to address:port to the stand-in's port, both ways */
	private static void forward(String address, int port, int target) throws IOException {
		// Binds only to this run's address, so the same ports on other addresses stay free.
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(address));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket in = listener.accept();
					// The sleep runs on the accept thread, so while a delay is set, connections
					// are served one after another.
					sleep(hostsDelay);
					Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
					// One copy thread per direction. Each closes both sockets when its direction
					// ends, which also stops the other.
					pipe(in, out);
					pipe(out, in);
				} catch (IOException e) {
					// Any I/O failure ends the loop, including a failed connect to the server, and
					// no later connection is forwarded.
					return;
				}
			}
		}, "download-hosts");
		accept.setDaemon(true);
		accept.start();
	}

	private static void pipe(Socket from, Socket to) {
		Thread copy = new Thread(() -> {
			// Both sockets are closed when the copy ends, whichever way it ends.
			try (from; to) {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// the other side closed
			}
		});
		copy.setDaemon(true);
		copy.start();
	}

	/**
	 * Starts the program if needed and, unless the home page is already showing, logs the paid
	 * account in; returns on the rendered home page.
	 */
	public static AppHarness startLoggedIn() throws Exception {
		AppHarness app = start();
		// Skips the login when an earlier test left the home page showing.
		if (!(page() instanceof HoldingPage)) {
			app.login(USER, PASSWORD);
		}
		app.waitForPage(HoldingPage.class);
		return app;
	}

	/** logs out first if needed, then types the account into the login page and presses Login */
	public void login(String name, String password) {
		if (!(page() instanceof LoginPage)) {
			logout();
		}
		// The wait below needs a different page object, so even a refused login must bring up a
		// new login page.
		PageVodel before = waitForPage(LoginPage.class);
		onEdt(() -> {
			LoginView view = (LoginView) S.root;
			// Takes the first password field of any showing window. The name field is the first
			// showing text field that is not a password field.
			first(JPasswordField.class, c -> true).setText(password);
			first(JTextField.class, c -> !(c instanceof JPasswordField) && c.isShowing()).setText(name);
			button(view, "Login").doClick();
			return null;
		});
		waitFor("the login to finish", () -> {
			// Checked on every poll, since the terms dialog may open at any point while the login
			// runs.
			answerDialog("Accept Terms and Conditions?", "Yes");
			return page() != before && page() != null && page().isRendered();
		});
	}

	/**
	 * Without a window manager (Xvfb) a closed dialog may still count as the active window: this
	 * gives the activation back to the frame. Call after a dialog closed.
	 */
	public static void reactivateFrame() {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// A window that is still active but no longer showing is a closed dialog that kept
				// the activation.
				if (w != S.frame && w.isActive() && !w.isShowing()) {
					S.frame.dispatchEvent(new java.awt.event.WindowEvent(S.frame, java.awt.event.WindowEvent.WINDOW_ACTIVATED, w));
				}
			}
			return null;
		});
	}

	/** if a dialog with the title is showing, presses its button; call on the event thread */
	public static boolean answerDialog(String title, String buttonText) {
		for (Window w : Window.getWindows()) {
			// Presses in the first matching dialog only.
			if (w instanceof java.awt.Dialog && w.isShowing() && title.equals(((java.awt.Dialog) w).getTitle())) {
				button(w, buttonText).doClick();
				return true;
			}
		}
		return false;
	}

	/** presses the toolbar's Log Out button and waits for the login page */
	public void logout() {
		click("Log Out");
		waitForPage(LoginPage.class);
	}

	/** the current page */
	public static PageVodel page() {
		// Null until the program has set up its Env.
		return Env.get() == null ? null : Env.getPage();
	}

	/** waits until the current page is of the type, rendered, and stays so (a page may reload itself) */
	public <P extends PageVodel> P waitForPage(Class<P> type) {
		return settle(type);
	}

	/** goes to the home page as the breadcrumbs' home does, from a settled page, and waits for it to settle */
	public static HoldingPage goHome() {
		// Settles first, so the home check is not made on a page that is still loading.
		if (!(settle(PageVodel.class) instanceof HoldingPage)) {
			Env.submit(() -> NavService.get().goHome());
		}
		return settle(HoldingPage.class);
	}

	/** waits until the current page is of the type, rendered, and the same page for half a second */
	public static <P extends PageVodel> P settle(Class<P> type) {
		PageVodel[] last = { null };
		int[] same = { 0 };
		waitFor("a settled " + type.getSimpleName(), () -> {
			PageVodel page = page();
			// Counts consecutive polls that saw the same page object. Any change resets the count
			// to 0.
			same[0] = page == last[0] ? same[0] + 1 : 0;
			last[0] = page;
			// Five more polls at 100 ms keep the page for about half a second. The docker must
			// exist too, since helpers reach the docks through it.
			return type.isInstance(page) && page.isRendered() && S.docker != null && same[0] >= 5;
		});
		return type.cast(page());
	}

	/** polls the condition (on the event thread) until it holds; on timeout, screenshot and fail */
	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, TIMEOUT);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Each poll runs on the event thread and waits there for the answer, so a condition that
		// blocks stalls the program's UI.
		while (!onEdt(condition::getAsBoolean)) {
			// Checked only after a failed poll, so the condition gets at least one try even with
			// millis 0.
			if (System.currentTimeMillis() > end) {
				screenshot("timeout");
				throw new AssertionError("Timed out waiting for " + what + " (page " + page() + ")");
			}
			sleep(100);
		}
	}

	/** runs the call on the event thread and returns its result */
	public static <T> T onEdt(Callable<T> call) {
		// Runs the call directly when already on the event thread, where invokeAndWait would
		// throw.
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				return call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		AtomicReference<T> result = new AtomicReference<>();
		// The call's own exceptions are passed out separately, so they are not mixed up with
		// failures of invokeAndWait.
		AtomicReference<Exception> failure = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(call.call());
				} catch (Exception e) {
					failure.set(e);
				}
			});
		} catch (Exception e) {
			// An AssertionError from the call is not an Exception. invokeAndWait reports it as an
			// InvocationTargetException, which is wrapped here.
			throw new RuntimeException(e);
		}
		if (failure.get() != null) {
			throw new RuntimeException(failure.get());
		}
		return result.get();
	}

	/** the showing components of the type in every showing window (call on the event thread) */
	public static <T extends Component> List<T> findAll(Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			// Skips hidden windows. collect skips hidden components and everything below them.
			if (w.isShowing()) {
				collect(w, type, filter, found);
			}
		}
		return found;
	}

	/** the first showing component of the type that passes the filter; fails if there is none */
	public static <T extends Component> T first(Class<T> type, Predicate<T> filter) {
		List<T> found = findAll(type, filter);
		if (found.isEmpty()) {
			throw new AssertionError("No showing " + type.getSimpleName() + " found");
		}
		// Matches are ordered by Window.getWindows and the component tree, and the first one wins.
		return found.get(0);
	}

	/** a showing button under root whose text or tooltip is the given text */
	public static AbstractButton button(Container root, String text) {
		List<AbstractButton> found = new ArrayList<>();
		// Searches under root only, unlike click, which searches every showing window.
		collect(root, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText()), found);
		if (found.isEmpty()) {
			throw new AssertionError("No button '" + text + "' showing");
		}
		return found.get(0);
	}

	/** clicks the showing button (of any window) whose text or tooltip is the text, on the event thread */
	public static void click(String text) {
		onEdt(() -> {
			first(AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).doClick();
			return null;
		});
	}

	/** clicks a menu item of the frame's menu bar, e.g. clickMenu("File", "Save") */
	public static void clickMenu(String... path) {
		onEdt(() -> {
			Component[] items = S.frame.getJMenuBar().getComponents();
			JMenuItem item = null;
			for (String label : path) {
				item = null;
				for (Component c : items) {
					// With several items of the same label, the last one wins.
					if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
						item = (JMenuItem) c;
					}
				}
				if (item == null) {
					throw new AssertionError("No menu item '" + label + "' in " + String.join(" > ", path));
				}
				// A non-menu item before the end of the path leaves items unchanged, so the next
				// label is searched at the same level.
				if (item instanceof JMenu) {
					items = ((JMenu) item).getMenuComponents();
				}
			}
			// Clicks only the last item. The menus on the way are never opened.
			item.doClick();
			return null;
		});
	}

	/** the texts of the Messages dock, where every report to the user is kept, shown or not */
	public static String messages() {
		return onEdt(() -> {
			StringBuilder text = new StringBuilder();
			if (S.docker != null) {
				// Reads the alert panel whether or not its dock is showing. collectText, unlike
				// collect, does not check isShowing.
				collectText(S.docker.alertPanel, text);
			}
			return text.toString();
		});
	}

	private static void collectText(Component c, StringBuilder text) {
		if (c instanceof javax.swing.JLabel) {
			text.append(((javax.swing.JLabel) c).getText()).append('\n');
		} else if (c instanceof javax.swing.text.JTextComponent) {
			text.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collectText(child, text);
			}
		}
	}

	/** the texts of the showing labels, buttons and text components (no password) of every window, a line each */
	public static String shownText() {
		return onEdt(() -> {
			StringBuilder text = new StringBuilder();
			for (JComponent c : findAll(JComponent.class, c -> true)) {
				// Password fields are left out, so a password never reaches a test's text or
				// failure message.
				String t = c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText()
						: c instanceof AbstractButton ? ((AbstractButton) c).getText()
								: c instanceof javax.swing.text.JTextComponent && !(c instanceof JPasswordField)
										? ((javax.swing.text.JTextComponent) c).getText() : null;
				if (t != null && !t.isEmpty()) {
					text.append(t).append('\n');
				}
			}
			return text.toString();
		});
	}

	/** saves a screenshot of the screen to target/screenshots/name.png; never fails */
	public static void screenshot(String name) {
		try {
			// Relative to the working directory.
			File file = new File("target/screenshots", name + ".png");
			file.getParentFile().mkdirs();
			Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			ImageIO.write(new Robot().createScreenCapture(screen), "png", file);
			System.err.println("Screenshot: " + file.getAbsolutePath());
		} catch (Throwable t) {
			System.err.println("No screenshot: " + t);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so it is not lost.
			Thread.currentThread().interrupt();
		}
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> filter, List<T> found) {
		if (!c.isShowing()) {
			return;
		}
		if (type.isInstance(c) && filter.test(type.cast(c))) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, filter, found);
			}
		}
	}

	/** takes a screenshot named after the failed test */
	public static class OnFailure implements TestWatcher {
		@Override
		public void testFailed(ExtensionContext context, Throwable cause) {
			// \W strips every non-word character, so the display name makes a plain file name.
			screenshot(context.getRequiredTestClass().getSimpleName() + "-" + context.getDisplayName().replaceAll("\\W", ""));
		}
	}
}
