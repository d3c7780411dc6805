package eye.client.batch;

import eye.client.batch.capture.CaptureClientJob;
import eye.client.batch.loadtest.LoadTestClientJob;
import eye.client.connection.ClientConnectionService;
import eye.client.service.ClientAuthService;
import eye.util.UserException;
import eye.vodel.page.AbstractApp;
import eye.vodel.page.ClientLogging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.kohsuke.args4j.CmdLineParser;

/**
 * Runs a batch job from the command line: -type picks the job (capture or loadtest), which gets
 * the other arguments, e.g.
 * <pre>-type capture -clear -start 01/01/2004 -filter "Capital Goods"</pre>
 * The server is the one the eye.server setting names, and the job logs in with the account the
 * eye.user and eye.password settings name.
 */
public class BatchMain {

	public static final String USER_SETTING = "eye.user";
	public static final String PASSWORD_SETTING = "eye.password";

	public static void main(String... args) {
		List<String> jobArgs = new ArrayList<String>(Arrays.asList(args));
		int i = jobArgs.indexOf("-type");
		// A -type given last, without a value, counts as missing.
		String type = i >= 0 && i + 1 < jobArgs.size() ? jobArgs.get(i + 1) : null;
		ClientJob job;
		if ("capture".equals(type))
			job = new CaptureClientJob();
		else if ("loadtest".equals(type))
			job = new LoadTestClientJob();
		else {
			// An unknown or missing type exits with status 2 before anything connects or logs in.
			System.err.println("-type must be capture or loadtest");
			System.exit(2);
			return;
		}
		// the load test job has no -type option
		jobArgs.subList(i, i + 2).clear();

		// Without the setting, the default PLAY_URL stays.
		String server = System.getProperty(AbstractApp.SERVER_SETTING);
		if (server != null)
			ClientConnectionService.PLAY_URL = server;
		ClientLogging.setupForClient();
		// Null settings are remembered as they are; authentication services made after this start
		// with this pair.
		ClientAuthService.configure(System.getProperty(USER_SETTING), System.getProperty(PASSWORD_SETTING));
		try {
			// A bad option comes back as a UserException around args4j's exception, whose message
			// is printed below.
			job.setBatchArgs(jobArgs.toArray(new String[0]));
		} catch (UserException e) {
			// args4j's message, e.g. "-bogus" is not a valid option
			System.err.println(e.getCause().getMessage());
			new CmdLineParser(job).printUsage(System.err);
			System.exit(2);
		}
		// Reached only when the arguments parsed, since the catch exits.
		job.run();
	}
}
