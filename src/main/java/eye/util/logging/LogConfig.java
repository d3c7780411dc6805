/*
 * Wires java.util.logging for the application. standardSetup creates the logging directory, stores
 * it in Log.loggingDir and runs commonSetup. commonSetup resets Log, attaches a
 * JavaLoggingHandler, gives the "eye" logger a console handler and applies the category levels in
 * configure. A rotating FileHandler is added last. configure requires Log.loggingDir to be an
 * existing directory, so commonSetup works on its own only after loggingDir has been set.
 */
package eye.util.logging;

import eye.transfer.DiskCacheService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.logging.Log.Cat;
import eye.util.logging.handler.JavaLoggingHandler;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.commons.lang3.time.FastDateFormat;

public class LogConfig {
    public static FastDateFormat format = FastDateFormat
            .getInstance("yyyy-MM-dd h:mm:ss:SS");
    public static FastDateFormat standardFormat = FastDateFormat
            .getInstance("h:mm:ss:SS ");
    /**
     * Parent logger where all global configuration factors are set.
     */
    protected static Logger eyeLogger;
    protected static String loggingFileName = "Not found";
    /**
     * The file handler from the last standardSetup; it is closed and replaced when setup runs
     * again.
     */
    private static FileHandler handler;

    /**
     * Read only while a logger is being configured, so it must be set before setup. When it is
     * false, neither "eye" nor "org" gets a console handler.
     */
    public static boolean PRINT_LOG_TO_CONSOLE = true;

    /**
     * eyeLogger is null until a setup has run; the handler is attached first and then set to FINE.
     */
    public static void addHandler(Handler handler) {
        eyeLogger.addHandler(handler);
        handler.setLevel(Level.FINE);
    }

    /**
     * Log.reset must come before addLogHandler, or the handler would go to the instance that reset
     * discards. Existing handlers on "eye" are removed before the console handler is added, so
     * repeated calls do not duplicate console output.
     */
    public static Logger commonSetup(Formatter formatter) {
        Log.reset();
        Log.addLogHandler(new JavaLoggingHandler());
        eyeLogger = Logger.getLogger("eye");

        eyeLogger.setLevel(Level.FINE);
        eyeLogger.setUseParentHandlers(false);
        configureLogger(eyeLogger);
        configure();
        return eyeLogger;
    }

    /**
     * Handlers are forced to FINE because a new StreamHandler starts at INFO. The per-category
     * levels set below, INFO for most categories, then decide what is kept.
     */
    public static void configure() {
        if (Log.loggingDir == null) {
            throw new IllegalStateException(
                    "Must call standard setup or client setup");
        } else if (!Log.loggingDir.isDirectory()) {
            throw new IllegalStateException("The directory " + Log.loggingDir
                    + " must exist");
        } else {
            Logger logger = Logger.getLogger("eye");
            logger.setLevel(Level.FINE);
            for (Handler h : logger.getHandlers()) {
                h.setLevel(Level.FINE);
            }

            Level defaultLevel = Level.INFO;
            Log.setDefaultLevel(defaultLevel);
            Log.setLevel(Cat.SERVER, defaultLevel);
            Log.setLevel(Cat.SERVER_ACTION, defaultLevel);
            Log.setLevel(Cat.DIRTY, defaultLevel);
            Log.setLevel(Cat.UPDATE, defaultLevel);
            Log.setLevel(Cat.VODEL, defaultLevel);
            Log.setLevel(Cat.SERVICES, defaultLevel);
            Log.setLevel(Cat.PYTHON, defaultLevel);
            Log.setLevel(Cat.AUTH, defaultLevel);

            Log.setLevel(Cat.CONTROL_TREE, defaultLevel);
            Log.setLevel(Cat.RENDER, defaultLevel);
            Log.setLevel(Cat.SORTING, defaultLevel);
            Log.setLevel(Cat.UNDO, defaultLevel);
            Log.setLevel(Cat.HELP, defaultLevel);
            Log.setLevel(Cat.DATA, defaultLevel);

            Log.setLevel(Cat.NOTE, defaultLevel);
            Log.setLevel(Cat.DRAG, defaultLevel);
            Log.setLevel(Cat.NAV, defaultLevel);
            Log.setLevel(Cat.CUT_COPY, defaultLevel);
            Log.setLevel(Cat.WATCHLIST_UPDATE, defaultLevel);
            Log.setLevel(Cat.BACKTEST, defaultLevel);
            Log.setLevel(Cat.TEAR_SHEET, defaultLevel);
            Log.setLevel(Cat.MAIL, defaultLevel);
            Log.setLevel(Cat.TERM_PARSER, defaultLevel);
            Log.setLevel(Cat.CONTROL_FLOW, defaultLevel);
            Log.setLevel(Cat.MEMORY, defaultLevel);
            Log.setLevel(Cat.AUTH, defaultLevel);
            Log.setLevel(Cat.FOCUS, defaultLevel);

            Log.setLevel(Cat.SERVER_AWAIT, defaultLevel);
            Log.setLevel(Cat.BROKERAGE, defaultLevel);
            // Capture is the only category set below INFO, at CONFIG (700 against INFO's 800).
            Log.setLevel(Cat.CAPTURE, Level.CONFIG);

            Log.setLevel(Cat.ANALYSIS, defaultLevel);
            Log.setLevel(Cat.TOW, defaultLevel);
            Log.setLevel(DiskCacheService.class, defaultLevel);
            // This literal equals Cat.DB.
            Log.setLevel("database", defaultLevel);

        }
    }

    /** Sets up the service with default logging */
    public static void ensureStandardSetup(String logPath) {
        // Runs setup only once. Any earlier setup, including commonSetup alone, has already
        // assigned eyeLogger.
        if (eyeLogger == null) {
            standardSetup(logPath);
        }
    }

    public static String getLogName() {
        return loggingFileName;
    }

    /**
     * Logs go to ./logs relative to the working directory, and StandardFormatter formats the file
     * output.
     */
    public static void standardSetup() {
        standardSetup("./logs", new StandardFormatter());
    }

    public static void standardSetup(String logPath) {
        standardSetup(logPath, new StandardFormatter());
    }

    public static Logger standardSetup(String logPath, Formatter formatter) {
        // Closing the previous handler releases its log file before a new one is opened on the
        // same pattern.
        if (handler != null) {
            handler.close();
            handler = null;
        }

        java.util.logging.Logger globalLogger = java.util.logging.Logger
                .getLogger(java.util.logging.Logger.GLOBAL_LOGGER_NAME);
        // The JDK global logger is limited to WARNING and above.
        globalLogger.setLevel(Level.WARNING);

        Log.loggingDir = new File(logPath);
        if (!Log.loggingDir.exists()) {
            FileUtil.ensureDir(Log.loggingDir);
        }
        FileUtil.ensureNotHidden(Log.loggingDir);

        commonSetup(formatter);

        Logger logger = Logger.getLogger("eye");
        Handler[] handlers = logger.getHandlers();
        for (Handler h : handlers) {
            h.setLevel(Level.FINE);
        }

        assert Log.impl.getHandlers().size() > 0;// make sure java logging more
        // complete
        try {
            // %u is a unique number that avoids clashes with another process's files, and %g is
            // the rotation generation. Each file is capped near 10,000,000 bytes and ten
            // generations are kept, so log_0.0.log is the current file and log_0.9.log the oldest.
            // The formatter argument is applied only here; the console keeps ConsoleFormatter.
            handler = new FileHandler(logPath + "/log_%u.%g.log", 10000000, 10);
            handler.setLevel(Level.FINE);
            handler.setFormatter(formatter);
            logger.addHandler(handler);
        } catch (SecurityException e) {
            throw ExceptionUtil.wrap(e);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        assert Log.impl.getHandlers().size() > 0;// make sure java logging more
        // complete
        try {
            // Logged after the file handler is attached, so this line also reaches the file.
            Log.info("Server side logging started in "
                    + Log.loggingDir.getCanonicalPath());
        } catch (IOException e) {
            Log.severe(e);
        }

        configureGlobal();
        return logger;
    }

    private static void configureGlobal() {
        // Loggers under "org" get the same console handling at INFO, without parent handlers, so
        // their records never reach the root logger's handlers.
        Logger globalLogger = Logger.getLogger("org");
        configureLogger(globalLogger);
        globalLogger.setLevel(Level.INFO);
    }

    private static void configureLogger(Logger eyeLogger) {
        eyeLogger.setUseParentHandlers(false);
        // Every existing handler is flushed and removed, and only FileHandlers are also closed,
        // which releases their files.
        for (Handler h : eyeLogger.getHandlers()) {
            h.flush();
            if (h instanceof FileHandler) {
                h.close();
            }
            eyeLogger.removeHandler(h);
        }

        if (PRINT_LOG_TO_CONSOLE) {
            // Flushing after each publish makes each record appear at once instead of waiting in
            // the StreamHandler buffer.
            eyeLogger.addHandler(new StreamHandler(System.out,
                    new ConsoleFormatter()) {// make sure
                // console can't
                // get overrun
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    flush();
                }
            });
        }

        // Holds because commonSetup adds a JavaLoggingHandler to Log before any logger is
        // configured.
        assert Log.impl.getHandlers().size() > 0;// or java logging empty
    }
}
