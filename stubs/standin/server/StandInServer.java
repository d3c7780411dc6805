// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eye.transfer.EyeRecord;
import eye.transfer.EyeYaml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in back end: an HTTP server on 127.0.0.1 that answers the client's controller calls
 * ("&lt;Controller&gt;/&lt;action&gt;?userName=..&amp;password=..") with records in the client's own
 * YAML layout (eye.transfer.EyeYaml), and the fixed download paths (ticker metadata, property
 * catalogue, server-down page) that runs reach through a hosts file.
 * <p>
 * Settings (system properties): standin.port (8980), standin.webPort (a second listener for the
 * download host names, e.g. 80; none when unset), standin.tlsPort (a TLS listener for the help and
 * quote host names of WebHosts, e.g. 443; none when unset), standin.data (the data folder, "standin-data"),
 * standin.accounts (the accounts file, "stubs/standin/accounts.properties"),
 * standin.backtestSeconds (how long a backtest may run before it is sent to the background, 30).
 * <p>
 * Errors answer the codes the client knows: 410 to log out, 411 for a message to the user, 404 for
 * an unknown path and 417 for a failure of the stand-in itself.
 */
public class StandInServer {

	/** a controller action */
	interface Handler {
		Object handle(Call call) throws Exception;
	}

	static final String DEFAULT_PORT = "8980";

	final File dataDir;
	final Accounts accounts;
	final RecordStore store;
	final Market market;
	final Backtester backtester;
	final Screener screener;
	final PortfolioWorld portfolios;
	final Positions positions;
	final Courses courses;
	final Downloads downloads;
	final PageControl pages;
	final long started = System.currentTimeMillis();
	int backtestSeconds = Integer.getInteger("standin.backtestSeconds", 30);

	private final Map<String, Handler> routes = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private ExecutorService executor;
	private int port = -1;

	public StandInServer(File dataDir, File accountsFile) {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		market = new Market();
		store = new RecordStore(new File(dataDir, "records"));
		accounts = new Accounts(accountsFile, new File(dataDir, "accounts.yyml.txt"), store);
		store.seedGlobal();
		screener = new Screener(this);
		backtester = new Backtester(this, new File(dataDir, "backtests"));
		portfolios = new PortfolioWorld(this, new File(dataDir, "portfolios"));
		positions = new Positions(this, new File(dataDir, "positions"));
		courses = new Courses(this);
		downloads = new Downloads(this);
		new AccountControl(this).register();
		pages = new PageControl(this);
		pages.register();
		backtester.register();
		portfolios.register();
		positions.register();
		courses.register();
		new AdminControl(this).register();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(new File(System.getProperty("standin.data", "standin-data")),
				new File(System.getProperty("standin.accounts", "stubs/standin/accounts.properties")));
		int port = server.start(Integer.parseInt(System.getProperty("standin.port", DEFAULT_PORT)));
		System.out.println("Stand-in server: http://localhost:" + port + "/ (data in "
				+ server.dataDir.getAbsolutePath() + ")");
		String webPort = System.getProperty("standin.webPort");
		if (webPort != null && !webPort.isEmpty()) {
			server.startWeb(Integer.parseInt(webPort));
			System.out.println("Download hosts served on port " + webPort);
		}
		String tlsPort = System.getProperty("standin.tlsPort");
		if (tlsPort != null && !tlsPort.isEmpty()) {
			server.startTls(Integer.parseInt(tlsPort));
			System.out.println("Help and quote hosts served over TLS on port " + tlsPort);
		}
	}

	/** the port of the controller listener, or -1 before start */
	public int getPort() {
		return port;
	}

	/**
	 * Marks an account as holding a subscription (status 1) or not (status 2). This is only for
	 * tests that run the stand-in in their own JVM: no request, setting or file reaches it.
	 */
	public void setPaid(String accountName, boolean paid) {
		accounts.setPaid(accountName, paid);
	}

	/**
	 * Sets how long a backtest may run before it is sent to the background; like setPaid, only
	 * for tests that run the stand-in in their own JVM.
	 */
	public void setBacktestSeconds(int seconds) {
		backtestSeconds = seconds;
	}

	/** starts the controller listener on 127.0.0.1; port 0 takes a free port, which is returned */
	public synchronized int start(int wanted) throws IOException {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(8);
		}
		HttpServer server = listen(wanted);
		port = server.getAddress().getPort();
		return port;
	}

	/** starts the listener for the download host names (normally port 80) */
	public synchronized int startWeb(int wanted) throws IOException {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(8);
		}
		return listen(wanted).getAddress().getPort();
	}

	/** starts the TLS listener for the help and quote host names (normally port 443) */
	public synchronized int startTls(int wanted) throws IOException {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(8);
		}
		HttpServer server = new WebHosts(this).listen(wanted, executor);
		servers.add(server);
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		port = -1;
	}

	void route(String path, Handler handler) {
		routes.put(path.toLowerCase(), handler);
	}

	private HttpServer listen(int wanted) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 50);
		server.createContext("/", this::serve);
		server.setExecutor(executor);
		server.start();
		servers.add(server);
		return server;
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] bytes;
		try {
			Object result = dispatch(exchange);
			if (result instanceof Downloads.Page) {
				type = ((Downloads.Page) result).contentType;
				bytes = ((Downloads.Page) result).bytes;
			} else if (result instanceof EyeRecord) {
				bytes = new EyeYaml().dumpRecord((EyeRecord) result).getBytes(StandardCharsets.UTF_8);
			} else {
				bytes = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
			}
		} catch (StandInException e) {
			status = e.status;
			bytes = (e.getMessage() == null ? "" : e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (Throwable t) {
			t.printStackTrace();
			status = StandInException.FAILURE;
			bytes = ("The stand-in server failed: " + t).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(bytes);
		}
	}

	private Object dispatch(HttpExchange exchange) throws Exception {
		List<String> segments = new ArrayList<>();
		URI uri = exchange.getRequestURI();
		String path = uri.getRawPath() == null ? "" : uri.getRawPath();
		if (uri.getScheme() == null && uri.getRawAuthority() != null) {
			// a path that starts with "//" reads as an authority; the client sends such paths
			path = uri.getRawAuthority() + "/" + path;
		}
		for (String part : path.split("/")) {
			if (!part.isEmpty()) {
				segments.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
			}
		}
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		Object download = downloads.serve(segments);
		if (download != null) {
			return download;
		}
		if (segments.size() < 2) {
			throw StandInException.notFound(path);
		}
		String controller = segments.get(segments.size() - 2);
		String action = segments.get(segments.size() - 1);
		Handler handler = routes.get((controller + "/" + action).toLowerCase());
		if (handler == null) {
			handler = routes.get((controller + "/*").toLowerCase());
		}
		if (handler == null) {
			System.err.println("stand-in: no handler for " + controller + "/" + action);
			throw StandInException.notFound(controller + "/" + action);
		}
		String rawBody = null;
		if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
			rawBody = readBody(exchange);
		}
		Call call = new Call(controller, action, params, rawBody);
		call.account = accounts.authenticate(call);
		return handler.handle(call);
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** the client sends its bodies as ISO-8859-1 text unless the content type names a charset */
	private static String readBody(HttpExchange exchange) throws IOException {
		Charset charset = StandardCharsets.ISO_8859_1;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().contains("charset=")) {
			String name = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
			if (Charset.isSupported(name)) {
				charset = Charset.forName(name);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(bytes);
		}
		return new String(bytes.toByteArray(), charset);
	}
}
