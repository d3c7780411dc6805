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

	public void start() {
		String server = System.getProperty(SERVER_SETTING);
		if (server != null) {
			ClientConnectionService.PLAY_URL = server;
		}
		// EqClientAuthService.init configures logging, which needs the client setup first.
		ClientLogging.setupForClient();
		createFirstPage().run();
	}
}
