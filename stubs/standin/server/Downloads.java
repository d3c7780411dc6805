// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeYaml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The paths served without a login: the files of the fixed download host (the ticker metadata in
 * its testing and production names, the average daily volumes, the property catalogue), the
 * server-down page of the web host, and the backtest summaries the explorer shows
 * ("backtest/&lt;id&gt;/summary.html", made from the record's last backtest, or any file placed in
 * the data folder's backtest/&lt;id&gt;/).
 */
final class Downloads {

	/** A reply that is not a record. */
	static final class Page {
		final String contentType;
		final byte[] bytes;

		Page(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}

		static Page text(String contentType, String text) {
			return new Page(contentType, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final String YAML = "text/plain; charset=UTF-8";
	private static final String HTML = "text/html; charset=UTF-8";

	private final StandInServer server;
	private String metadata;
	private String volumes;
	private String catalogue;

	Downloads(StandInServer server) {
		this.server = server;
	}

	/** the page for the path, or null when the path is not one of these */
	Object serve(List<String> segments) throws IOException {
		if (segments.size() == 1) {
			switch (segments.get(0)) {
			case "company_metadata.yyml.txt":
			case "company_metadata_testing.yyml.txt":
				return Page.text(YAML, metadata());
			case "company_metadata_average_daily_volume_testing.yyml.txt":
				return Page.text(YAML, volumes());
			case "props.yyml.txt":
				return Page.text(YAML, catalogue());
			default:
				return null;
			}
		}
		if (segments.size() == 2 && segments.get(0).equals("messages") && segments.get(1).equals("server-down.html")) {
			return Page.text(HTML, serverDown());
		}
		if (segments.size() >= 3 && segments.get(segments.size() - 3).equalsIgnoreCase("backtest")) {
			return backtestFile(segments.get(segments.size() - 2), segments.get(segments.size() - 1));
		}
		return null;
	}

	private synchronized String metadata() {
		if (metadata == null) {
			metadata = new EyeYaml().dumpRecord(server.market.tickerMetadata());
		}
		return metadata;
	}

	private synchronized String volumes() {
		if (volumes == null) {
			volumes = new EyeYaml().dumpRecord(server.market.volumeTable());
		}
		return volumes;
	}

	private synchronized String catalogue() {
		if (catalogue == null) {
			catalogue = new EyeYaml().dumpRecord(server.market.propsCatalogue());
		}
		return catalogue;
	}

	private String serverDown() {
		String since = new SimpleDateFormat("MMM d, yyyy h:mm a").format(new Date(server.started));
		int port = server.getPort();
		return "<html><head><title>Server down</title></head><body><h2>The back end does not answer</h2>"
				+ "<p>The stand-in back-end server answers this page, but the client could not reach its controllers."
				+ (port < 0 ? " Its controller listener is not running."
						: " They listen on http://localhost:" + port + "/; check the address the client was started with.")
				+ "</p><p>The stand-in has been up since " + since + ".</p></body></html>";
	}

	private Object backtestFile(String idText, String file) throws IOException {
		long id;
		try {
			id = Long.parseLong(idText);
		} catch (NumberFormatException e) {
			throw StandInException.notFound("backtest/" + idText + "/" + file);
		}
		File placed = new File(new File(new File(server.dataDir, "backtest"), Long.toString(id)), file);
		if (!file.contains("/") && !file.contains("..") && placed.isFile()) {
			return new Page(contentType(file), Files.readAllBytes(placed.toPath()));
		}
		RecordStore.Entry entry = server.store.get(id);
		if (file.equals("summary.html") && entry != null && entry.meta.get("lastBacktest") instanceof EyeData) {
			return Page.text(HTML, summary(entry, (EyeData) entry.meta.get("lastBacktest")));
		}
		throw StandInException.notFound("backtest/" + id + "/" + file);
	}

	/** the explorer's tooltip for a screener: the result of its last backtest */
	private static String summary(RecordStore.Entry entry, EyeData last) {
		StringBuilder out = new StringBuilder("<html><body><h3>").append(entry.label()).append("</h3><table>");
		for (String key : new String[] { "from", "to", "return", "benchmark return", "positions" }) {
			Object value = last.get(key);
			if (value instanceof Date) {
				value = new SimpleDateFormat("MMM d, yyyy").format(value);
			} else if (value instanceof Double && key.contains("return")) {
				value = Math.round((Double) value * 100) / 100.0 + "%";
			}
			if (value != null) {
				out.append("<tr><td>").append(key).append("</td><td>").append(value).append("</td></tr>");
			}
		}
		return out.append("</table></body></html>").toString();
	}

	private static String contentType(String file) {
		String lower = file.toLowerCase();
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (lower.endsWith(".png")) {
			return "image/png";
		}
		if (lower.endsWith(".html")) {
			return HTML;
		}
		return YAML;
	}

	/** what a backtest of a saved screener leaves for its summary */
	static EyeData lastBacktest(EyeRecord reply) {
		EyeData last = new EyeData();
		eye.transfer.EyeTable chart = (eye.transfer.EyeTable) reply.get("backtestGraph");
		eye.transfer.EyeTable map = (eye.transfer.EyeTable) reply.get("backtestMap");
		if (chart == null || chart.getRowCount() == 0) {
			return last;
		}
		int lastRow = chart.getRowCount() - 1;
		last.set("from", new Date(((Number) chart.getValueAt(0, 0)).longValue()));
		last.set("to", new Date(((Number) chart.getValueAt(lastRow, 0)).longValue()));
		last.set("return", (((Number) chart.getValueAt(lastRow, 1)).doubleValue() - 1) * 100);
		if (chart.getColumnCount() > 2) {
			last.set("benchmark return", (((Number) chart.getValueAt(lastRow, 2)).doubleValue() - 1) * 100);
		}
		if (map != null) {
			last.set("positions", map.getRowCount());
		}
		return last;
	}
}
