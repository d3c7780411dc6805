/*
 * Client-side HTTP service. It derives the server base address and flavor from PLAY_URL and runs
 * GET or PUT requests through a service's lazy runner, handing results to a callback on the
 * rendering thread. After each connect it surfaces server user and admin messages. A request
 * counts as canceled once the page hash changes, the request is aborted or the page stops being
 * live. Failures become rethrown exceptions, user-facing where possible. It also opens browser
 * windows for website login and admin commands.
 */
package eye.client.connection;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Client-side HTTP connection service: picks the server address and flavor,
 * reports server messages and maps connection failures to user errors.
 */
 public class ClientConnectionService extends HttpConnectionService {

	public ClientConnectionService() {
		super();
		useLazyInit = false;
		if (JMETER_DEBUG) {
			// Requests go through a local proxy only when JMETER_DEBUG is set.
			proxy = new HttpHost("127.0.0.1", 8666,"http");
		}
	}
	
	public static ClientConnectionService get() {
		// Assumes the registered HttpConnectionService is this class; otherwise the cast throws
		// ClassCastException.
		return (ClientConnectionService) HttpConnectionService.get();
	}


	 private static boolean JMETER_DEBUG = false; 
		/**
		 * When null, computeAddress falls back to the default production address.
		 */
		public static String PLAY_URL = null;

	
	public static void websiteLogin(String target) {
		if (StringUtil.isEmpty(target)){
			// An empty or missing target defaults to the new-post admin page.
			target ="wp-admin/post-new.php";
		}
		EqClientAuthService authService = EqClientAuthService.get();
		String name = authService.getUserName();
		String password = authService.getPassword();
		// The shared Global and test accounts log in as a fixed demo account.
		if (name.equals("Global") || name.equals("test")){
			name ="demo.user@portal.example";
			password = "PASSWORD_PLACEHOLDER";
		}
		String user = encode(name);
		encode(password);
		final String format = "https://www.portal.example/wp-login.php?login_from_app=true&user=%s&eq_key=%s&redirect='./%s'";
		String url = String.format(format, user, "EQ_KEY_PLACEHOLDER", target);
		BrowserUtil.launch(url);
	}

	/**
	 * Base64-encodes the string's default-charset bytes, then URL-encodes the result; "a" gives
	 * "YQ==" and then "YQ%3D%3D". Checked exceptions are rethrown unchecked.
	 */
	private static String encode(String string) {
		try {
			return URLEncoder.encode(new String(Base64.encodeBase64(string.getBytes())), "UTF-8");
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	public void newWindowAdmin(boolean isAdmin, String commandName, Object[] params) {
		String command = getAdminPath(isAdmin) + commandName;
		BrowserUtil.launch(computeAddress(command, createParams(params)));
	}


	public final void submitAction(String filename, EyeService service) {
		submitAction(filename, service, null, null, null); 
	}
	/**
	 * Null data means GET, otherwise PUT. On success the callback runs on the rendering thread; on
	 * failure onError runs on the worker thread, and without a callback the error is reported
	 * instead.
	 */
	public void submitAction(final String filename, EyeService service, final Map<String, String> args,
			final EyeRecord data, final Callback<EyeRecord> callback) {
		service.runLazy(filename, new Runnable() {
			@Override
			public void run() {
				try {
					final EyeRecord result;
					if (data == null) {
						result = get(filename, args);
					} else {
						result = put(filename, data, args);
					}
					if (callback != null) {
						Env.getRenderingService().runOnRenderingThread(new Runnable() {
							@Override
							public void run() {
								callback.call(result);
							}
						}, false);
					}
				} catch (Throwable e) {
					if (callback != null) {
						callback.onError(e);
					} else {
						ServiceEnv.report(e);
					}
				}
			}
		});
	}

	@Override
	protected String computeAddress()  {
		// We need to return the prefix of the address based on this.

		setFlavor(ConnectionService.Flavor.prod); 
		if(PLAY_URL == null) { // no server address configured
			return  "https://server.portal.example/play/prod/" ;
		}
		// Substring checks run in order and the first match wins: a URL containing both "beta" and
		// "localhost" is flavored beta. A URL with none of them stays prod.
		if (PLAY_URL.contains("test")){
			setFlavor(ConnectionService.Flavor.testing);
		}else if (PLAY_URL.contains("beta")) {
			setFlavor(ConnectionService.Flavor.beta);
		}else if (PLAY_URL.contains("alpha")) {
			setFlavor(ConnectionService.Flavor.alpha);
		}else if (PLAY_URL.contains("localhost")) {
			setFlavor(ConnectionService.Flavor.localhost);
		}

		return PLAY_URL;
	}

	@Override
	protected EyeRecord connect(String location, String query, Type type, Map<String, String> params) {
		EyeRecord response = super.connect(location, query, type, params);
		String userMessage = (String) response.get(USER_MESSAGE);
		if (userMessage != null) {
			Env.getRenderingService().report(userMessage);
		}
		String adminMessage = (String) response.get(ADMIN_MESSAGE);
		if (adminMessage != null) {
			ServiceEnv.adminReport(new UserException(adminMessage, true));
		}

		if (Log.isConfig("server") ) {
			Log.config(response.toPrettyString() + "\n-------------- End Response ----------------\n", "server");	
		}
		return response;
	}

	@Override
	protected int getContextHash() {
		return Env.getPageHash();
	}

	@Override
	protected boolean isProbablyCanceled(int contextHash, HttpPut put) {
		// Any one condition marks the request as canceled.
		return (getContextHash() != contextHash || put.isAborted() || !Env.getPage().isLive() || Env.getPage().dying);
	}

	/**
	 * Always throws. Interupt and LoginEx pass through unchanged, and UserException is shown to
	 * the user. A connect timeout becomes a user-facing error with a support message; anything
	 * else is reported to the admin and rethrown wrapped.
	 */
	@Override
	protected void onThrowable(Throwable e) {
		if (e instanceof Interupt) {
			throw (Interupt) e;
		}
		if (e instanceof LoginEx) {
			throw (LoginEx) e;
		}
		if (e instanceof UserException) {
			throw Env.getRenderingService().report(e);
		}
		if (e instanceof ConnectTimeoutException){
			UserException userException = new UserException("Cannot contact the server. If this problem persists, contact support@portal.example for help", e); 
			throw Env.getRenderingService().report(userException);
		}
		// anything else is reported to the admin and rethrown
		ServiceEnv.adminReport(e);
		throw ExceptionUtil.wrap(e);
	}

}
