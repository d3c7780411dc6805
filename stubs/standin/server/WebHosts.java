// Stand-in for the outside HTTPS hosts the program reads (its help wiki and two live quote pages), written from the client's call sites only.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The TLS listener (setting standin.tlsPort, normally 443) for the three outside host names the
 * program reads over HTTPS, told apart by the request's Host header:
 * <ul>
 * <li>the help wiki (HelpService, Docker.showHelp): "wiki/internalhelpindex", a table with id
 * "help_index" of one row per page type (type, topic, link to its wiki page), and the wiki pages
 * it links, which are also the "wiki/QuickStart/&lt;Type&gt;" pages HelpService falls back to;</li>
 * <li>the two quote pages of RealTimePriceService ("quote/&lt;symbol&gt;" and
 * "investing/stock/&lt;symbol&gt;"), with the symbol's latest close of the stand-in market in the
 * two layouts it reads; an unknown symbol or path answers 404.</li>
 * </ul>
 * The key and its self-signed certificate for the three names are in stubs/standin/tls/standin-key.p12;
 * the program trusts it through the trust store stubs/standin/tls/standin-trust.p12 (both with
 * the password "standin").
 */
final class WebHosts {

	static final String HELP_HOST = "www.stockdesk.example";
	static final String QUOTE_HOST = "finance.yahoo.com";
	static final String MARKET_HOST = "www.marketwatch.com";
	static final File KEY_STORE = new File("stubs/standin/tls/standin-key.p12");
	static final String PASSWORD = "standin";

	/** the help pages: type of the index row, wiki path, title, what the screen does */
	private static final String[][] HELP = {
			{ "holding", "QuickStart/Home", "The home page",
					"The home page of your account. Its map shows the signals of all your watchlists and the positions you"
							+ " hold in one treemap; click a tile to buy or sell it. The Welcome pad imports trades, opens the"
							+ " explorer, creates a stock screener, charts a stock and connects to the simulator. Recent Backtests"
							+ " lists the backtests that run in the background." },
			{ "pickFilter", "QuickStart/StockScreener", "Stock screeners",
					"A stock screener picks securities by a filter and scores them. Type the filter in the Editor (for example"
							+ " market cap > 100000000000); Results shows the matching securities as a treemap and a table as of"
							+ " the chosen date. Click a tile to see the security and to buy it with your brokerage. Trading Rules"
							+ " says when a pick is bought and sold, and Backtest runs the screener over past years." },
			{ "tradingModel", "QuickStart/TradingModel", "Trading models",
					"A trading model holds buy and sell rules and tries them out on one security. The chart in Results shows"
							+ " where the rules buy and sell against simply holding the security." },
			{ "stockPick", "QuickStart/StockPick", "Stock charts",
					"This page charts one security traded by the rules of the page you came from. The Trading Model dock holds"
							+ " the buy and sell rules; Results shows the price, the trades and their return." },
			{ "watchlist", "QuickStart/Watchlist", "Watchlists",
					"A watchlist follows stocks: the ones you bought, the ones never to buy, and the picks of the screeners it"
							+ " follows. Its map shows each watched stock with its signal (buy, sell or hold); click a tile to act"
							+ " on the signal. The Buy and Never Buy tabs list the stocks by hand. Save the watchlist before you"
							+ " buy or sell from it." },
			{ "macro", "QuickStart/Formula", "Formulas",
					"A formula is one variable made of other variables and operators. Other screeners and trading models can"
							+ " import it and plot it." },
			{ "account", "QuickStart/Account", "Your account",
					"The settings of your account: whether to be e-mailed when your watchlists signal a trade, the brokerage"
							+ " you trade with, your default tear sheet, your student id, and the tutorials or the class code of a"
							+ " course to join." },
			{ "portfolio", "QuickStart/Portfolio", "Portfolios",
					"A simulated portfolio: its cash, the positions it holds as a treemap and its trades. Import Trades in the"
							+ " Trades dock adds trades you made elsewhere." },
			{ "course", "QuickStart/Course", "Courses",
					"A course of a professor: its students, their homeworks and their portfolios." },
			{ "homework", "QuickStart/Homework", "Homework",
					"A homework is a stock screener a professor sets. Work on its filter, backtest it to see its score and"
							+ " submit it." } };

	private final StandInServer server;

	WebHosts(StandInServer server) {
		this.server = server;
	}

	/** starts the TLS listener on 127.0.0.1; port 0 takes a free port */
	HttpsServer listen(int wanted, Executor executor) throws IOException {
		// Listens on the loopback address only, unlike the real quote sites, which answer on
		// public addresses.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(context()));
		https.createContext("/", this::serve);
		https.setExecutor(executor);
		https.start();
		return https;
	}

	private static SSLContext context() throws IOException {
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, PASSWORD.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read " + KEY_STORE, e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		String page;
		try {
			page = page(host, path);
		} catch (RuntimeException e) {
			e.printStackTrace();
			page = null;
		}
		int status = 200;
		if (page == null) {
			status = 404;
			page = "<html><head><title>Not found</title></head><body><h1>Not found</h1><p>" + host + path
					+ " is not a page of this site.</p></body></html>";
		}
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(bytes);
			}
		}
	}

	/** the page for the host and path, or null */
	private String page(String host, String path) {
		switch (host) {
		case HELP_HOST:
			return path.startsWith("/wiki/") ? wiki(path.substring("/wiki/".length())) : null;
		case QUOTE_HOST:
			return path.startsWith("/quote/") ? quote(ticker(path.substring("/quote/".length())), false) : null;
		case MARKET_HOST:
			return path.startsWith("/investing/stock/") ? quote(ticker(path.substring("/investing/stock/".length())), true) : null;
		default:
			return null;
		}
	}

	private String wiki(String path) {
		if (path.equals("internalhelpindex")) {
			StringBuilder out = new StringBuilder(head("Help index")).append("<h1>Help index</h1><table id=\"help_index\">")
					.append("<tr><th>Type</th><th>Topic</th><th>Page</th></tr>");
			for (String[] row : HELP) {
				out.append("<tr><td>").append(row[0]).append("</td><td></td><td><a href=\"").append(row[1]).append("\">")
						.append(row[2]).append("</a></td></tr>");
			}
			return out.append("</table></body></html>").toString();
		}
		for (String[] row : HELP) {
			if (row[1].equalsIgnoreCase(path)) {
				return head(row[2]) + "<h1>" + row[2] + "</h1><p>" + row[3] + "</p><p><a href=\"../internalhelpindex\">All help pages</a></p></body></html>";
			}
		}
		return null;
	}

	/** the security of the symbol in the path, or null */
	private Market.Ticker ticker(String symbol) {
		Market.Ticker ticker = server.market.find(symbol.toUpperCase());
		return ticker != null && ticker.symbol.equalsIgnoreCase(symbol) ? ticker : null;
	}

	/** a quote page with the security's latest close, in either layout the program reads */
	private String quote(Market.Ticker ticker, boolean jsonLd) {
		if (ticker == null) {
			return null;
		}
		String price = String.valueOf(server.market.close(ticker, server.market.lastDay()));
		String title = ticker.company + " (" + ticker.symbol + ")";
		String data = jsonLd
				? "<script type=\"application/ld+json\">{\"@context\":\"http://schema.org\",\"@type\":\"Intangible/FinancialQuote\","
						+ "\"name\":\"" + ticker.company + "\",\"tickerSymbol\":\"" + ticker.symbol + "\",\"price\":\"" + price
						+ "\",\"priceCurrency\":\"USD\"}</script>"
				: "<script>var page = {\"quoteData\":{\"" + ticker.symbol + "\":{\"symbol\":\"" + ticker.symbol
						+ "\",\"regularMarketPrice\":{\"raw\":" + price + ",\"fmt\":\"" + price + "\"},\"currency\":\"USD\"}}};</script>";
		return head(title) + data + "<h1>" + title + "</h1><p>Last price: " + price + " USD</p></body></html>";
	}

	private static String head(String title) {
		return "<html><head><title>" + title + "</title></head><body>";
	}
}
