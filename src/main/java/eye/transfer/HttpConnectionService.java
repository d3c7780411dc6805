/*
 * Sends authenticated GET and PUT requests through pooled Apache HttpClient instances and turns
 * the responses into body strings or parsed YAML records. connectBody checks that credentials are
 * present, computeAddress folds the credentials, flags and parameters into a query string, and
 * callConnect runs the request and maps status codes and I/O failures to UserException, LoginEx or
 * Interupt. Requests in flight are kept in a set so that cancel can abort them, and a context hash
 * taken before each call lets a changed context turn a failure into an Interupt. init must run
 * before any request to build the clients, and doClose releases them. Subclasses supply the
 * address, the credentials and, optionally, the hooks for the context hash and cancellation.
 */
package eye.transfer;

import eye.EyeConstants;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.EncryptUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.yaml.snakeyaml.util.UriEncoder;

public abstract class HttpConnectionService extends ConnectionService {

	/**
	 * Unhandled user errors
	 */
	public static final int UNEXPECTED_USER_ERROR = 418;
	/**
	 * This are exception in our code and not necessarilly user fauls
	 */
	public static final int UNEXPECTED_ERROR = 417;
	/**
	 * Handled user errors
	 */
	public static final int EXPECTED_ERROR = 411;

	/**
	 * This status makes callConnect clear the stored login and throw LoginEx.
	 */
	public static final int LOGIN_ERROR = 410;
	public static final int TIMEOUT_ERROR = 503;

	/**
	 * A one-shot switch: callConnect skips the not-on-UI-thread assertion once and then resets
	 * this to false.
	 */
	public static boolean SUPRESS_EVENT_THREAD_WARNING;

	public static boolean SKIP_PROXY;// Should we skip proxy, even if it exists

	public static enum Type {
		put, get
	}

	/**
	 * Maps alternating key, value pairs to HTTP params; null values are skipped
	 * 
	 * @param params
	 * @return
	 */
	public static Map<String, String> createParams(Object... params) {
		// Reads the arguments as key, value pairs. Enums become their name, Dates use the server
		// format, other values use toString, and null values are left out; a repeated key keeps
		// the last value. For example ("id", 5, "mode", null) gives {id=5}. An odd number of
		// arguments fails with an index error.
		Map<String, String> result = new HashMap();
		if (params != null) {
			for (int i = 0; i < params.length; i += 2) {
				String key = (String) params[i];
				Object o = params[i + 1];
				if (o != null) {
					String val;
					if (o instanceof Enum) {
						val = ((Enum) o).name();
					} else if (o instanceof Date) {
						// server Format Always works
						val = DateUtil.serverFormat.format(o);
					} else {
						val = o.toString();
					}
					result.put(key, val);
				}

			}
		}
		return result;
	}

	public static HttpConnectionService get() {
		return (HttpConnectionService) ServiceEnv.get().ensureConnectionService();
	}

	/**
	 * Takes the last path segment before any '?'. When it contains "update" and the path contains
	 * "Control", the lowercased segment before "Control" is put in front. For example
	 * ".../StockControl/update?x=1" gives "stock-update". The result names the request and
	 * response log files.
	 */
	public static String getAction(String path) {
		int s = path.lastIndexOf("/") + 1;
		int e = path.indexOf("?");
		e = e == -1 ? path.length() : e;
		String action = path.substring(s, e);
		if (action.contains("update")) {
			int ci = path.indexOf("Control");
			if (ci != -1) {
				String prevs = path.substring(0, ci);
				int ps = prevs.lastIndexOf("/") + 1;
				String p = path.substring(ps, ci).toLowerCase();
				action = p + "-" + action;
			}
		}
		return action;
	}

	/**
	 * Holds the requests now being executed, so that cancel can abort them; each is added before
	 * execute and removed after it.
	 */
	private final Set<HttpRequestBase> current = new HashSet<>();// Keep track, possible to cancel
	private CloseableHttpClient client, adhdClient;
	public HttpHost proxy;// optinal proxy
	/**
	 * Set while a cancel is in progress and cleared by a task submitted to ServiceEnv. While it is
	 * set, any failure in callConnect is rethrown as Interupt.
	 */
	private boolean canceling;
	private PoolingHttpClientConnectionManager pool;// To manage settings
	public String cachingDir;// local data directory
	private CloseableHttpClient proxyClient;

	public HttpConnectionService() {
		globalService = true;
	}

	@Override
	public void cancel() {
		canceling = true;
		for (HttpRequestBase p : current) {
			p.abort();
		}
		current.clear();
		ServiceEnv.submit(() -> {
			canceling = false;
		});
	}

	@Override
	public EyeRecord get(String path, Map<String, String> params) {

		return connect(path, null, Type.get, params);
	}

	public EyeRecord get(String path, Object... params) {
		return get(path, createParams(params));
	}

	/**
	 * The prefix from getAdminPath goes in front of the command, and the raw response body is
	 * returned without YAML parsing.
	 */
	public String getAdmin(boolean pubInfo, String command, Object... paras) {
		String path = getAdminPath(pubInfo) + command;
		String res = connectBody(path, null, Type.get, createParams(paras));
		return res;
	}
	/**
	 * Does a get request and return body string
	 * 
	 * @param path
	 * @param paras
	 * @return
	 */
	public String getHtml(String path, Object... paras) {
		String res = connectBody(path, null, Type.get, createParams(paras));
		return res;
	}

	@Override
	public EyeRecord put(String path, String yaml, Map<String, String> params) {

		return connect(path, yaml, Type.put, params);
	}
	/**
	 * Adds the server flags only when the auth service has them set; the map passed in is changed
	 * in place.
	 */
	protected void addAuthSettings(Map<String, String> params) {
		if (getAuthService().superAdminMode) {
			params.put("superAdminMode", "true");
		}

		if (getAuthService().useDebugData) {
			params.put("debug-data", "true");
		}
	}

	/**
	 * Here path is the full address, query string included, as built by computeAddress.
	 */
	protected String callConnect(String path, String yaml, Type type, Map<String, String> params) {
		CloseableHttpClient client = this.client;
		// The proxy client is used only when a proxy is set, SKIP_PROXY is off, and the address
		// contains "localhost" but not "World".
		if (proxy != null) {
			if (!SKIP_PROXY) {
				if (path.contains("localhost") && !path.contains("World")) {
					Log.warning("Using Proxy Client");
					client = this.proxyClient;
				}
			}
		}
		if (SUPRESS_EVENT_THREAD_WARNING) {
			SUPRESS_EVENT_THREAD_WARNING = false;
		} else {
			assert ServiceEnv.assertNotUIThread();
		}
		if (Log.isConfig("server")) {
			Log.config("Request:" + path + "args:" + params, "server");
		}
		// Taken before the request; if it differs in the catch block, the failure is treated as an
		// interruption rather than an error.
		int hash = getContextHash();

		CloseableHttpResponse response = null;
		try {
			String action = getAction(path);
			ready();

			// The body is used only for logging; a GET sends no entity and a PUT sends the yaml.
			String body;
			if (yaml != null) {
				body = yaml;
			} else {
				body = "No Content\n";
			}
			try {
				Log.save(action + "_request.yyml.txt", body, "server");
			} catch (Exception e) {// Bad filename
				Log.warning("Could not save last request", e);
				Log.warning("#######Begin Request ############\n" + body + "\n" + "############## End Request##########");
			}
			Log.fine(body, "server");
			// For a GET, any execute failure goes straight to the outer catch and never reaches
			// the PUT error handling below.
			if (type == Type.get) {
				HttpGet get = new HttpGet(path);
				current.add(get);
				StopWatch watch = new StopWatch("execute", false);

				response = client.execute(get);
				watch.report("response");
				current.remove(get);
			} else {
				HttpPut put = new HttpPut(path);
				put.setEntity(new StringEntity(yaml, "UTF-8"));
				current.add(put);
				try {
					response = client.execute(put);
				} catch (Throwable e) {
					// A PUT failure takes one of three paths: an interruption or a probable cancel
					// becomes Interupt; a SocketException anywhere in the cause chain leads to
					// exactly one retry; anything else is logged or reported and then becomes
					// Interupt.
					if (e instanceof Interupt) {
						throw (Interupt) e;
					}
					if (isProbablyCanceled(hash, put)) {
						Log.config("Is probably canceled, so silently aborting", "control.flow");
						throw new Interupt(e);
					}
					Throwable t = e;
					boolean socketError = false;
					while (t != null && !(t instanceof Interupt)) {
						if (t instanceof SocketException) {
							socketError = true;
							break;
						} else {
							t = t.getCause();
						}

					}
					if (socketError) {
						// Lets try again, as we seem to get this problem
						Log.warning("Retrying due to socket exception:" + path);
						try {
							if (response != null) {
								response.close();
							}
							response = client.execute(put);

						} catch (Exception super2) {
							if (!isProbablyCanceled(hash, put)) {// lots
								// of
								// non-errror
								// error
								// messages
								throw super2;
							} else {
								throw new Interupt(super2);
							}

						}
					} else {
						// Interrupted I/O is only logged at config level; other failures are
						// passed to onThrowable first.
						if (e instanceof InterruptedIOException || e instanceof InterruptedException) {
							Log.config(e, "control.flow");
						} else {
							onThrowable(new UserException("While asking for " + path, e));
						}
						throw new Interupt(e);
					}

				}
				current.remove(put);
			}

			{
				// The body is read before the status check so that error responses can show the
				// server's text.
				String out = EntityUtils.toString(response.getEntity());

				out = out.trim();
				int code = response.getStatusLine().getStatusCode();
				// Any status above 200 counts as a failure, including 201 or 204. 417, 411 and 418
				// become UserExceptions whose messages are the server text or a fixed one, 410
				// clears the login, and 404 shows the path.
				if (code > 200) {
					if (code == UNEXPECTED_ERROR) {// Unhandled exceptions on
						// server
						throw new UserException("Sorry, the server took a nap, please try again soon...", false);
					}
					if (code == EXPECTED_ERROR) {// Handled user errors
						throw new UserException(out, true);
					}
					if (code == UNEXPECTED_USER_ERROR) {// Unhandled user errors
						throw new UserException(out, false);
					}
					if (code == LOGIN_ERROR) {// Login no longer valid
						AuthService.get().clear();

						Log.warning("Got 410 from server");
						throw new LoginEx(out);
					}
					if (code == 404) {
						throw new UserException("<HTML> We're very sorry, our server could not find the page you were looking for:" + "<br>" + " path:"
								+ path + "<br>" + StringUtil.cutOff(out, 300), false);
					}

					Log.warning(path + " caused user exception:" + out, "server");
					if (StringUtil.isEmpty(out)) {
						out = "status code:" + code;
					}

					// At this point, we assume that Html has been delivered
					int htmlIndex = out.indexOf("<div id=\"header\" class=\"block\">");
					if (htmlIndex > 0) {
						throw new UserException("<HTML>" + out.substring(htmlIndex), false);
					}
					if (out.contains("<html>")) {
						Log.warning(out);
						Document doc;
						try {
							doc = Jsoup.parse(out);
							out = doc.text();
						} catch (Throwable e) {
							out = "";
						}

					}
					throw new UserException("We're very sorry, our server is not happy (status code " + code + ")" + StringUtil.cutOff(out, 300), false);
				}
				// A successful body is saved under the action name, next to the request log,
				// before it is returned.
				String debugFileName = action + "_response.yyml.txt";
				Log.save(debugFileName, out, "server");
				return out;

			}
		} catch (Throwable t) {
			// A cancel in progress or a changed context hash turns any failure into Interupt,
			// ahead of the other mappings.
			if (canceling || hash != getContextHash()) {
				throw new Interupt(t);
			}

			// Connection failures to "world" paths get a simulator-down message. Other paths fetch
			// a server-down page to show, and if that fetch also fails, a reachability message is
			// thrown instead.
			if (t instanceof ConnectException || t instanceof HttpHostConnectException || t instanceof UnknownHostException) {
				if (path.contains("world")) {
					throw new UserException("Sorry, our stock simulator seems to be down right now. "
							+ "Please contact us if this error persists", false);
				} else {
					String msg = "Failed to connect to " + path + "\n";
					String html;
					try {
						html = FetchService.get().getDoc("http://www.appmaker.example/messages/server-down.html").body().html();
					} catch (Throwable t2) {
						throw new UserException("Your internet connection cannot reach us. If you can browse to www.appsite.example, then you might be having"
								+ " firewall issues", false);
					}
					Log.severe(msg);
					throw new UserException("<HTML>" + html, false);

				}
			} else if (t instanceof UserException) {
				throw (UserException) t;
			} else if (t instanceof Interupt) {
				throw (Interupt) t;
			} else {
				throw new UserException("Sorry, we are having trouble connecting to our server.\n Path:" + path, t);
			}
		} finally {
			try {
				// The response is closed on every path; a failure while closing is only logged, so
				// it cannot hide the original outcome.
				if (response != null) {
					response.close();
				}
			} catch (Throwable e) {
				Log.config(e, "control.flow");
			}
		}

	}

	/**
	 * Can be overridden to add something to hash, to see if we can do interups
	 * 
	 * @param hash
	 * @param put
	 * @return
	 */
	protected boolean isProbablyCanceled(int hash, HttpPut put) {
		// Returns false by default, so every PUT failure that is neither an interruption nor a
		// socket error is reported.
		return false;
	}

	protected String computeAddress(String path, Map<String, String> params) {
		params.put("userName", getUserName());
		params.put("password", EncryptUtil.encrypt(getPassword()));
		addAuthSettings(params);
		StringBuilder address = new StringBuilder();
		address.append(getAddress()).append(path);
		boolean fst = true;
		for (Map.Entry<String, String> e : params.entrySet()) {
			String val;
			if (fst) {
				address.append("?");
				fst = false;
			} else {
				address.append("&");
			}

			String key = e.getKey();
			val = e.getValue();

			// UriEncoder leaves '&' as it is, which would split the value into another parameter.
			val = UriEncoder.encode(val).replace("&", "%26");
			address.append(key + "=" + val);
		}
		return address.toString();
	}

	protected EyeRecord connect(String path, String yaml, Type type, Map<String, String> params) {

		String body = connectBody(path, yaml, type, params);
		// Return record when connection ok!

		EyeRecord rec = getYaml().loadRecord(body);
		return rec;
	}

	protected String connectBody(String path, String contents, Type type, Map<String, String> params) {
		assert StringUtil.notEmpty(getAddress());
		// A null params map is replaced by a new one because computeAddress writes into it.
		if (params == null) {
			params = new HashMap();
		}

		// Missing credentials throw LoginEx before any address is built or any request is sent.
		if (StringUtil.isEmpty(getUserName()) || StringUtil.isEmpty(getPassword())) {
			throw new LoginEx(null);
		}
		String address = computeAddress(path, params);
		String body = callConnect(address, contents, type, params);
		return body;
	}

	@Override
	protected void doClose() {
		super.doClose();

		// Closes the clients and shuts down the pool, then sets each to null so a later init can
		// rebuild them; a failure is only logged.
		try {
			if (client != null) {
				client.close();
				client = null;
			}
			if (adhdClient != null) {
				adhdClient.close();
				adhdClient = null;
			}

			if (pool != null) {
				pool.shutdown();
				pool = null;
			}
		} catch (Throwable e) {
			Log.config(e, "control.flow");
		}

	}

	protected String getAdminPath(boolean pubInfo) {
		if (pubInfo) {
			return "AdminWorld/";
		} else {
			return "AdminContentControl/";
		}
	}

	protected int getContextHash() {
		// Stays constant by default, so the hash comparison in callConnect never fires unless a
		// subclass overrides this.
		return 0;
	}

	@Override
	protected void init() {
		super.init();
		HttpClientBuilder builder = HttpClientBuilder.create();
		// Pooled connections live for at most one hour, with 10 per route and 30 in total; cookies
		// are ignored.
		pool = new PoolingHttpClientConnectionManager(1, TimeUnit.HOURS);
		// raise the per route limit above the default
		pool.setDefaultMaxPerRoute(10);
		final int timeout = 100000000;
		RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(timeout).setConnectTimeout(timeout)
				.setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).setCookieSpec("ignoreCookies")
				.build();
		builder.setConnectionManager(pool);
		builder.setDefaultRequestConfig(requestConfig);
		builder.setMaxConnPerRoute(10);
		builder.setMaxConnTotal(30);
		builder.setConnectionTimeToLive(1, TimeUnit.HOURS);
		builder.setUserAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");

		client = builder.build();

		if (proxy != null) {

			// Calling build again on the same builder gives the proxy client the same pool and
			// settings. The client built earlier does not use the proxy.
			proxyClient = builder.setProxy(proxy).build();// Use proxy
		}

		// The cache directory is created under the app directory if needed, and the stored path
		// ends with "/".
		cachingDir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/data").getAbsolutePath() + "/";
	}
}
