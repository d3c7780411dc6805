// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

/**
 * An answer other than 200, with the body the client shows or reads: 410 sends the user back to
 * the login page with the message, 411 shows the message, 404 names a path the stand-in does not
 * serve, 417 reports a failure of the stand-in itself.
 */
class StandInException extends RuntimeException {

	static final int LOGIN = 410;
	static final int USER = 411;
	static final int NOT_FOUND = 404;
	static final int FAILURE = 417;

	final int status;

	StandInException(int status, String message) {
		super(message);
		this.status = status;
	}

	static StandInException login(String message) {
		return new StandInException(LOGIN, message);
	}

	static StandInException user(String message) {
		return new StandInException(USER, message);
	}

	static StandInException notFound(String path) {
		return new StandInException(NOT_FOUND, "The stand-in server has nothing at " + path);
	}
}
