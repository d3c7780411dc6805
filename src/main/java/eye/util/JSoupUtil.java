package eye.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class JSoupUtil {

	/**
	 * Keeps only safe formatting markup (text styles, lists, links, images, tables) and puts the
	 * result on one line, with white space runs collapsed.
	 */
	public static String cleanAndCompress(String html) {
		// Without pretty printing jsoup adds no line breaks or indents of its own.
		Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
		String clean = Jsoup.clean(html, "", Whitelist.relaxed(), settings);
		// Line breaks inside the text collapse to single spaces too.
		return clean.replaceAll("\\s+", " ").trim();
	}

	/** the text of the html, without markup */
	public static String toText(String html) {
		return Jsoup.parse(html).text();
	}
}
