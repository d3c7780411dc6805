package eye.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** Reads a stream to its end and closes it. */
public class InputStreamUtil {

	public static byte[] getBytesFromInputStream(InputStream in) {
		// The try-with-resources closes the caller's stream, even when reading fails.
		try (InputStream stream = in) {
			return IOUtils.toByteArray(stream);
		} catch (IOException e) {
			throw new UtilException("Could not read the stream", e);
		}
	}

	/** the stream read as UTF-8 text */
	public static String toString(InputStream in) {
		return new String(getBytesFromInputStream(in), StandardCharsets.UTF_8);
	}
}
