/*
 * Turns a log record into a colored console entry: a header with the time of day, fields added by
 * the current ServiceEnv, the thread id and an optional tag, then the message and any stack trace.
 * Errors while building the header are written into the entry, and any other error yields a fixed
 * placeholder.
 */
package eye.util.logging;

import eye.service.ServiceEnv;
import eye.util.ExceptionUtil;
import eye.util.UserException;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.time.FastDateFormat;

public class ConsoleFormatter extends Formatter {
    /**
     * Twelve-hour clock with milliseconds and no am/pm marker.
     */
    public static FastDateFormat FORMAT = FastDateFormat
            .getInstance("hh:mm:ss:SSS");
    private String tag;

    public ConsoleFormatter() {
    }

    public ConsoleFormatter(String tag) {
        this.tag = tag;
    }

    @Override
    public String format(LogRecord record) {
        try {
            StringBuilder builder = new StringBuilder();
            try {
                ServiceEnv env = ServiceEnv.get();
                builder.append("\n");
                // Levels of 900 and above (WARNING, SEVERE) print red and lower ones print white,
                // until the reset further down.
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    builder.append(ConsoleColor.RED);
                } else {
                    builder.append(ConsoleColor.WHITE);
                }
                builder.append(FORMAT.format(record.getMillis()));
                builder.append(" ");

                if (env != null) {
                    env.addToLog(builder);
                }
                builder.append(" thread=").append(
                        Thread.currentThread().getId());

                if (tag != null) {
                    builder.append(tag);
                }
            } catch (ClassCastException e) {
                // A ClassCastException leaves only this note, and any other Throwable adds its
                // stack trace below; in both cases the message still follows.
                builder.append("\n Play Env Error");
            } catch (Throwable e) {
                builder.append("\n");
                builder.append(ExceptionUtil.toStringWithStackTrace(e));
                builder.append("\n");
            }
            String message = record.getMessage();
            if (message != null) {
                int equalsIndex = message.indexOf("=");
                int newlineIndex = message.indexOf("\n");
                // The reset goes before the message's first newline only when the first '=' lies
                // past that newline, which keeps the first message line on the colored header
                // line: "loaded\nkey=1" prints "loaded" in color, while "key=1" or "done" starts
                // on a new line after the reset.
                if (equalsIndex != -1 && newlineIndex != -1
                        && equalsIndex >= newlineIndex) {
                    builder.append(" ");
                    if (newlineIndex == -1) {
                        builder.append(ConsoleColor.RESET);
                    } else {
                        message = message.replaceFirst("\n", ConsoleColor.RESET
                                + "\n");
                    }
                } else {
                    builder.append(ConsoleColor.RESET);
                    builder.append("\n");
                }
                builder.append(message);
            }
            builder.append("\n");

            if (record.getThrown() != null) {
                // A UserException also gets its top stack frame printed ahead of the full trace.
                if (record.getThrown() instanceof UserException) {
                    builder.append(record.getThrown().getStackTrace()[0]);
                }
                builder.append(ExceptionUtil.toStringWithStackTrace(record
                        .getThrown()));
                builder.append("\n");
            }
            return builder.toString();
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            return "error writing log";
        }
    }

}
