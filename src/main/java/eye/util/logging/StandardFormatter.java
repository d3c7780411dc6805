/*
 * Writes a record as a key=value entry: a blank line, a timestamp from
 * DateUtil.splunkLoggingFormat, ServiceEnv fields, level=NAME and an optional tag, then the
 * message and stack trace. Header errors go into the entry, and any later error yields "error
 * writing log".
 */
package eye.util.logging;

import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.UserException;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log format designed for Splunk
 *
 */
public class StandardFormatter extends Formatter {
	private String tag;

	public StandardFormatter() {
	}

	public StandardFormatter(String tag) {
		this.tag = tag;
	}

	@Override
	public String format(LogRecord record) {
		try {
			StringBuilder builder = new StringBuilder();
			try {
				ServiceEnv env = ServiceEnv.get();
				builder.append("\n\n");
				builder.append(DateUtil.splunkLoggingFormat.format(record
						.getMillis()));
				builder.append(" ");

				if (env != null) {
					env.addToLog(builder);
				}
				builder.append(" level=" + record.getLevel().getName());

				if (tag != null) {
					builder.append(tag);
				}
			} catch (Throwable e) {
				builder.append("\n");
				builder.append(ExceptionUtil.toStringWithStackTrace(e));
				builder.append("\n");
			}
			String message = record.getMessage();
			if (message != null) {
				int equalsIndex = message.indexOf("=");
				int newlineIndex = message.indexOf("\n");
				// The message joins the header line only when an '=' comes before its first
				// newline: "a=1\nb" follows a space, while "a=1" or "done" starts a new line.
				if (equalsIndex == -1 || equalsIndex > newlineIndex) {
					builder.append("\n");
				} else {
					builder.append(" ");
				}
				builder.append(message);
			}
			if (record.getThrown() != null) {
				// A UserException's trace is left out unless the exception has a cause.
				if (!(record.getThrown() instanceof UserException)
						|| (record.getThrown().getCause() != null)) {
					builder.append(ExceptionUtil.toStringWithStackTrace(record
							.getThrown()));
				}
			}
			return builder.toString();
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			return "error writing log";
		}
	}
}
