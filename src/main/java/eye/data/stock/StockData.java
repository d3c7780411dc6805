package eye.data.stock;

import eye.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Text resources shipped with the client, in this package: the report templates
 * (name.story.html) and their table.css, the operator descriptions and the terms of use.
 */
public class StockData {

	/** The resource of this package with that name, as text. */
	public static String getResource(String name) {
		// A name without a leading slash is resolved in this class's package.
		try (InputStream in = StockData.class.getResourceAsStream(name)) {
			// getResourceAsStream gives null for an absent resource; failing here names the
			// missing one.
			if (in == null) {
				throw new IllegalStateException("Missing resource " + name);
			}
			// Read as UTF-8, whatever the platform's default charset.
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** Html with one element of class "op" per operator, whose id is the operator's name. */
	public static String getOperatorDescriptions() {
		return getResource("op-desc.html");
	}

	/**
	 * The terms of use the user must accept, as html on one line: JOptionPane splits a message at
	 * its line breaks and reads only the first line as html.
	 */
	public static String getTerms() {
		// \R matches every kind of line break, CRLF included, and each becomes one space.
		return getResource("terms.html").replaceAll("\\R", " ");
	}
}
