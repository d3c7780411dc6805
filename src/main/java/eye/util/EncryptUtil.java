package eye.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The reversible encoding that passwords and keys travel in on the wire: the UTF-8 bytes in
 * URL-safe Base64 without padding, so the result can go in a query string as it is. It hides the
 * text from a casual look only; it is not a cipher.
 */
public class EncryptUtil {

	/** reverses {@link #encrypt(String)} */
	public static String decrype(String encoded) {
		try {
			// Accepts text with or without padding, but only the URL-safe alphabet; standard
			// Base64 containing "+" or "/" fails.
			return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new UtilException(encoded + " is not an encoded text", e);
		}
	}

	public static String encrypt(String text) {
		// UTF-8 on both sides, so any text survives the round trip.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
