/*
 * Runs HttpConnectionService against a JDK HttpServer on a loopback port, through an anonymous
 * subclass whose computeAddress points at that server. Each test must call start first: it moves
 * user.home to the temp folder, starts the server with the test's handler, registers an
 * AuthService and the connection in a TestEnv, and installs that env as ServiceEnv.getter before
 * connection.start. The stop method tears the connection, the server and the getter down after
 * each test.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

class HttpConnectionServiceTest {

	private HttpServer server;
	private HttpConnectionService connection;

	@AfterEach
	void stop() {
		// The connection is closed before the server stops; the static getter is cleared so this
		// env does not reach later tests.
		connection.close();
		server.stop(0);
		ServiceEnv.getter = null;
	}

	@Test
	void status411BecomesAnExpectedUserExceptionCarryingTheBody(@TempDir Path dir) throws Exception {
		start(dir, exchange -> {
			byte[] body = "That label is already taken\n".getBytes(StandardCharsets.UTF_8);
			// Answers with the service's expected-error status and a fixed body length.
			exchange.sendResponseHeaders(HttpConnectionService.EXPECTED_ERROR, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});

		UserException e = assertThrows(UserException.class, () -> connection.get("AccountControl/rename"));

		// The handler's trailing newline is absent from the message.
		assertEquals("That label is already taken", e.getMessage());
		assertTrue(e.expected);
	}

	@Test
	void putSendsTheYamlInUtf8(@TempDir Path dir) throws Exception {
		AtomicReference<String> received = new AtomicReference<>();
		start(dir, exchange -> {
			received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "{}\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});

		// the answer is kept in the log folder
		File logs = Log.loggingDir;
		// Restored in the finally block, so the original log folder comes back even if put throws.
		Log.loggingDir = dir.toFile();
		try {
			// The euro sign and curly quotes are outside ASCII, so they arrive intact only if the
			// body is sent as UTF-8.
			connection.put("AccountControl/save", "description: costs 5 € a ‘share’\n", null);
		} finally {
			Log.loggingDir = logs;
		}

		assertTrue(received.get().contains("costs 5 € a ‘share’"), received.get());
	}

	/** a connection logged in to a local server that answers with the handler */
	private void start(Path dir, HttpHandler handler) throws Exception {
		// Points the home folder at the temp folder, so files resolved from it land there.
		System.setProperty("user.home", dir.toString());
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		// The address is built from the port the server actually bound.
		String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		connection = new HttpConnectionService() {
			@Override
			protected String computeAddress() {
				return address;
			}
		};
		AuthService auth = new AuthService() {
		};
		auth.setUserName("demo");
		auth.setPassword("secret");
		TestEnv env = new TestEnv(connection);
		env.putService(auth);
		env.putService(connection);
		// The getter must be set before start, because the connection is started with this env.
		ServiceEnv.getter = () -> env;
		connection.start(env);
	}

	/** an env without UI: no page, reports go to the log */
	private static class TestEnv extends ServiceEnv {
		/**
		 * The connection that ensureConnectionService returns.
		 */
		private final ConnectionService connection;

		TestEnv(ConnectionService connection) {
			this.connection = connection;
		}

		@Override
		public void addToLog(StringBuilder sb) {
			sb.append("test");
		}

		@Override
		public boolean doAssertNotUIThread() {
			// Returning true lets every not-on-UI-thread check pass.
			return true;
		}

		@Override
		public boolean doIsEventThread() {
			return false;
		}

		@Override
		public void emergencyReport(Object msg) {
			Log.warning(msg);
		}

		@Override
		public ConnectionService ensureConnectionService() {
			return connection;
		}

		@Override
		public Object ensureRef(Long refId, EyeType dataForType) {
			// Resolves a reference to its bare id instead of loading an object.
			return refId;
		}

		@Override
		public String getLabelForId(long id) {
			return Long.toString(id);
		}

		@Override
		protected Interupt doAdminReport(Throwable t) {
			Log.warning(t);
			return new Interupt(t);
		}

		@Override
		protected void doNextWaitCheck() {
		}

		@Override
		protected void doReport(Throwable e) {
			Log.warning(e);
		}

		@Override
		protected int doScale(int size) {
			return size;
		}

		@Override
		protected boolean isRunningUI() {
			return false;
		}

		@Override
		protected void setHash(ServiceTask task) {
			// A fixed hash of 0 is given to every task.
			task.currentHash = 0;
		}
	}
}
