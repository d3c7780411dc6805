package eye.util.logging.handler;

import eye.util.logging.LogHandler;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Passes records on to java.util.logging, to the logger "eye.&lt;category&gt;" (or "eye" for none),
 * whose records reach the handlers set up on "eye".
 */
public class JavaLoggingHandler implements LogHandler {

    @Override
    public void log(Level level, String message, String cat, Throwable thrown) {
        // The logger is looked up by name, so levels and handlers set up on "eye" or
        // "eye.<category>" apply.
        Logger logger = Logger.getLogger(cat == null ? "eye" : "eye." + cat);
        LogRecord record = new LogRecord(level, message);
        // A LogRecord built directly has no logger name; setting it lets formatters and filters
        // see the category.
        record.setLoggerName(logger.getName());
        record.setThrown(thrown);
        logger.log(record);
    }
}
