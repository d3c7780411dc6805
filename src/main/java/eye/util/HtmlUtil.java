package eye.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/** Builds rows of HTML tables in a StringBuilder. A cell value that is already a td is kept. */
public class HtmlUtil {

	private static final String SHADE = "#eeeeee";
	private static final int TIMEOUT_MILLIS = 5000;

	/** appends a row with the bold label, then one cell per value */
	public static void emitRow(String label, StringBuilder builder, Object... values) {
		builder.append("<tr>");
		emitLabel(label, builder);
		for (Object value : values) {
			emitCell(value, builder);
		}
		builder.append("</tr>");
	}

	/** as {@link #emitRow(String, StringBuilder, Object...)}, on a grey ground when shaded */
	public static void emitRow(String label, StringBuilder builder, boolean shaded, Object[] values) {
		// The shade goes on the row, so every cell of the row gets it.
		builder.append(shaded ? "<tr bgcolor='" + SHADE + "'>" : "<tr>");
		emitLabel(label, builder);
		for (Object value : values) {
			emitCell(value, builder);
		}
		builder.append("</tr>");
	}

	/**
	 * Appends a row on the given background color with the label and the numbers, right aligned,
	 * each followed by unit, e.g. "%".
	 */
	public static void emitRow(String label, String unit, String color, StringBuilder builder,
			double... numbers) {
		builder.append("<tr bgcolor='").append(color).append("'>");
		emitLabel(label, builder);
		for (double number : numbers) {
			// Wrapped in its own td, so emitCell passes it through and the right alignment is
			// kept.
			emitCell("<td align=right>" + NumberUtil.formatDecimal(number, 2) + unit + "</td>", builder);
		}
		builder.append("</tr>");
	}

	/** opens a table whose header row has an empty label column, then the given headers */
	public static void emitTableHeader(StringBuilder builder, String... headers) {
		// The empty th sits over the label column that every emitRow starts with. The table is
		// left open for the rows and the closing tag.
		builder.append("<table><tr><th></th>");
		for (String header : headers) {
			builder.append("<th>").append(header).append("</th>");
		}
		builder.append("</tr>");
	}

	/**
	 * true when the url can be read: a file that exists, or a web page that answers without an
	 * error status.
	 */
	public static boolean exists(String url) {
		try {
			URI uri = new URI(url);
			// A file url is checked on disk, because the HEAD request below only applies to http.
			if ("file".equals(uri.getScheme())) {
				return new File(uri).exists();
			}
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// HEAD asks for the status only, so the body is not downloaded.
				http.setRequestMethod("HEAD");
				try {
					// Any status below 400 counts as readable.
					return http.getResponseCode() < 400;
				} finally {
					http.disconnect();
				}
			}
			// Other schemes, such as jar, are opened to prove they can be read, and the stream is
			// closed at once.
			connection.getInputStream().close();
			return true;
		} catch (IOException | IllegalArgumentException | java.net.URISyntaxException e) {
			return false;
		}
	}

	private static void emitCell(Object value, StringBuilder builder) {
		String text = value instanceof String ? (String) value : ObjectUtil.format(value);
		// Text that already starts with a td is taken as a whole cell, so callers can set its
		// attributes.
		if (text.startsWith("<td")) {
			builder.append(text);
		} else {
			builder.append("<td>").append(text).append("</td>");
		}
	}

	private static void emitLabel(String label, StringBuilder builder) {
		builder.append("<td><b>").append(label).append("</b></td>");
	}
}
