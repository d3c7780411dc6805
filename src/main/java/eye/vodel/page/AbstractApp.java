package eye.vodel.page;

import eye.client.connection.ClientConnectionService;

/**
 * The program's start: points the client at its server, sets up logging and runs the first page
 * off the event thread.
 */
public abstract class AbstractApp {

	/** The setting that holds the server's address, e.g. http://localhost:8980/ */
	public static final String SERVER_SETTING = "eye.server";

	/** The page the program opens with. */
	protected abstract PageVodel createFirstPage();

	/**
	 * Without the setting, PLAY_URL keeps the value it already has.
	 */
	public void start() {
		String server = System.getProperty(SERVER_SETTING);
		if (server != null) {
			ClientConnectionService.PLAY_URL = server;
		}
		// JavaFX views (help) need GTK 3; AWT would otherwise load GTK 2 for the desktop browser
		System.setProperty("jdk.gtk.version", "3");
		// EqClientAuthService.init configures logging, which needs the client setup first.
		ClientLogging.setupForClient();
		// The first page runs only after the server address, the GTK version and client logging
		// are in place.
		createFirstPage().run();
	}
}
