package eye.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringEscapeUtils;

public class ExceptionUtil {

	/**
	 * The message of t, or of its first cause that has one; failing that, the class name of t.
	 */
	public static String getMessage(Throwable t) {
		for (Throwable cur = t; cur != null; cur = cur.getCause()) {
			// Blank messages are passed over, so a wrapper with no message gives way to its
			// cause's message.
			if (!StringUtil.isBlank(cur.getMessage())) {
				return cur.getMessage();
			}
		}
		// The class name of t itself, never of one of its causes.
		return t.getClass().getSimpleName();
	}

	/** the innermost cause of t, or t itself when it has no cause */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		// Stops at a cause that points to itself, so such a chain still ends.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	/** as toStringWithStackTrace, escaped for HTML with the line breaks kept */
	public static String toHTMLWithStackTrace(Throwable t) {
		// Escaped before wrapping, so <pre> is the only markup and the line breaks of the trace
		// stay visible.
		String text = StringEscapeUtils.escapeHtml4(toStringWithStackTrace(t));
		return "<pre>" + text + "</pre>";
	}

	/** the throwable with its stack trace and causes, as printStackTrace writes them */
	public static String toStringWithStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	/**
	 * Always throws UnsupportedOperationException; it is declared to return one so callers can
	 * write "throw ExceptionUtil.throwUnsupported()" where the compiler needs a throw.
	 */
	public static RuntimeException throwUnsupported() {
		throw new UnsupportedOperationException();
	}

	/** as throwUnsupported(), naming the value that is not supported */
	public static RuntimeException throwUnsupported(Object value) {
		throw new UnsupportedOperationException(value + " is not supported");
	}

	/** rethrows e, wrapped if it is checked, when assertions are enabled; otherwise does nothing */
	public static void throwWhenAssert(Exception e) {
		boolean asserts = false;
		// An assignment, not a comparison: it runs, and so sets asserts, only when assertions are
		// enabled.
		assert asserts = true;
		if (asserts) {
			throw wrap(e);
		}
	}

	/**
	 * t itself when it is a RuntimeException, otherwise t wrapped in one. An Error is thrown as it
	 * is.
	 */
	public static RuntimeException wrap(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			// An Error is thrown here rather than returned, so the caller's own throw is never
			// reached.
			throw (Error) t;
		}
		// Keeps the message of t and t as the cause.
		return new RuntimeException(t.getMessage(), t);
	}
}
