/*
 * Static front for the application's logging. Each level method forwards to the shared LogManager
 * in impl, adding category defaults, lazy message building through Callable or Returnable
 * suppliers, and conversion of throwables to their messages. fatal reports only the first fatal
 * error and then always throws, while the assert-based helpers throw only when assertions are
 * enabled. save and delete queue file work on one background thread under loggingDir, which
 * LogConfig must set first.
 */
package eye.util.logging;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.ObjectUtil;
import eye.util.charactoristic.Returnable;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class Log {
    public static final String CATEGORY = "logging";

    /**
     * reset replaces this instance, so a reference held elsewhere goes stale after reset.
     */
    public static LogManager impl = new LogManager();
    /**
     * Set by the first fatal report and never cleared here, not even by reset, so only the first
     * fatal call in the process logs at SEVERE.
     */
    private static boolean reportedFatal;
    /**
     * One worker thread, so queued saves and deletes run one at a time in submission order.
     */
    private static ExecutorService fileSaving = Executors
            .newFixedThreadPool(1);

    /**
     * Yields " from " plus the stack trace of a new exception, which is the call stack at the
     * moment the callable runs; pass it to config or fine to record where a log call came from.
     */
    public static final Callable<String> callFromWhere = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return " from "
                    + ExceptionUtil.toStringWithStackTrace(new Exception());
        }
    };

    /**
     * Base directory for save and delete; null until LogConfig.standardSetup assigns it, and
     * getPathForFileSave throws before then.
     */
    public static File loggingDir;

    /**
     * Category names passed as cat, and used as keys for the per-category levels in
     * LogConfig.configure.
     */
    public static class Cat {

        public static final String DIRTY = "dirty";
        public static final String FILE = "file";
        public static final String AUTH = "auth";
        public static final String SERVICES = "services";
        public static final String VODEL = "vodel";
        public static final String DATA = "data";
        public static final String TABLE_VIEW = "view.table";
        public static final String CONTROL_FLOW = "control.flow";
        public static final String LOGIN = "login";
        public static final String RENDER = "render";
        public static final String CHART = "chart";
        public static final String SERVER = "server";
        public static final String SERVER_TIMER = "timer.server";

        public static final String TERM_RENDER = "term.render";
        public static final String AUTO_SUGGEST = "suggest";
        public static final String FOCUS = "focus";
        public static final String DB = "database";
        public static final String LOGGING = "logging";
        public static final String PYTHON = "python";
        public static final String SERVER_AWAIT = "server.await";
        public static final String CONTROL_TREE = "controlTree";
        public static final String SERVER_ACTION = "server.action";
        public static final String SORTING = "treeMap.sorting";
        public static final String UNDO = "undo";
        public static final String UPDATE = "server.update";
        public static final String HELP = "help";
        public static final String WATCHLIST_UPDATE = "server.update.watchlist";
        public static final String DRAG = "drag";
        public static final String NOTE = "note";
        public static final String NAV = "nav";
        public static final String CUT_COPY = "cut-copy";
        public static final String TEAR_SHEET = "tearSheet";
        public static final String MAIL = "mail";
        public static final String TERM_PARSER = "term.parser";
        public static final String CAPTURE = "capture";
        public static final String MEMORY = "memory";
        public static final String BROKERAGE = "brokerage";
        public static final String BACKTEST = "server.backtest";
        public static final String RICH_TEXT = "ui.text";
        public static final String ANALYSIS = "data.analysis";
        public static final String TOW = "tow";

    }

    public static void addLogHandler(LogHandler handler) {
        impl.addLogHandler(handler);
    }

    /**
     * Always logs the warning. With assertions enabled, the assert evaluates assertThrow, which
     * throws t wrapped, so no AssertionError is ever raised.
     */
    public static void assertWarning(Throwable t) {
        warning(t);
        assert assertThrow(t);
    }

    /**
     * Never returns; it is declared boolean only so that it can sit inside an assert expression.
     */
    private static boolean assertThrow(Throwable t) {
        throw ExceptionUtil.wrap(t);
    }

    public static void clearLogHandlers() {
        impl.clearLogHandlers();
    }

    /**
     * The supplier runs before any level check, and if it throws, a warning is logged instead of
     * the config message.
     */
    public static void config(Callable<String> s, String cat) {
        try {
            String sCall = s.call();
            impl.config(sCall, cat);
        } catch (Exception e) {
            warning(e);
        }
    }

    public static void config(Object s, Object cat, String cat2) {
        impl.config(ObjectUtil.format(s, cat), cat2);
    }

    public static void config(String s, String cat) {
        impl.config(s, cat);
    }

    public static void config(String s, Throwable e, String cat) {
        impl.log(Level.CONFIG, s, cat, e);
    }

    /**
     * Unlike the other config overloads, this one checks isConfig before logging.
     */
    public static void config(Throwable e, String cat) {
        if (isConfig(cat)) {
            impl.log(Level.CONFIG, null, cat, e);
        }
    }

    /**
     * Queues deletion of the base file and its nine numbered variants, for example report.txt,
     * then report-1.txt through report-9.txt, and ignores every failure. The path is built when
     * the task runs, from loggingDir at that time.
     */
    public static void delete(final String string, final String cat) {
        fileSaving.submit(() -> {
            for (int i = 0; i < 10; i++) {
                String fileString = getPathForFileSave(string, cat);
                if (i > 0) {
                    int strIndex = fileString.lastIndexOf(".");
                    fileString = fileString.substring(0, strIndex) + "-" + i
                            + fileString.substring(strIndex);
                }

                try {
                    FileUtil.delete(fileString);
                } catch (Throwable t) {

                }
            }
        });
    }

    public static IllegalStateException fatal(String msg) {
        return fatal(msg, "fatal", null);
    }

    public static IllegalStateException fatal(String msg, String cat) {
        return fatal(msg, cat, new IllegalStateException(msg));
    }

    /**
     * Never returns normally. Errors and RuntimeExceptions are rethrown unchanged, and any other
     * throwable, or null, is wrapped in an IllegalStateException carrying msg. fatal(msg) thus
     * throws IllegalStateException(msg, null).
     */
    public static IllegalStateException fatal(String msg, String cat,
            Throwable e) {
        if (!reportedFatal) {
            severe(msg, cat, e);
            reportedFatal = true;
        }

        if (e instanceof Error) {
            throw (Error) e;
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else {
            throw new IllegalStateException(msg, e);
        }
    }

    public static IllegalStateException fatal(String msg, Throwable e) {
        return fatal(msg, "fatal", e);
    }

    public static void fatal(Throwable e) {
        fatal(e.getMessage(), "root", e);
    }

    public static void fatal(Throwable e, String cat) {
        fatal(e.getMessage(), cat, e);
    }

    /**
     * With assertions enabled the assert fails before anything is logged; otherwise the message is
     * logged at SEVERE with no category.
     */
    public static void fatalInAssert(String s) {
        assert false : s;
        impl.log(Level.SEVERE, s, null, null);
    }

    /**
     * Logs first and only then asserts, so the record is written whether or not assertions are
     * enabled.
     */
    public static void fatalInAssert(Throwable e) {
        severe(e);
        assert false : e.getMessage();
    }

    /**
     * The supplier runs only if FINE passes for cat, so the message is never built when it would
     * be dropped.
     */
    public static void fine(Returnable<String> s, String cat) {
        if (impl.isLoggable(Level.FINE, cat)) {
            String call = s.call();
            impl.fine(call, cat);
        }
    }

    public static void fine(String s) {
        fine(s, null);
    }

    /**
     * The callable's detail is appended only when FINER is loggable. For example, with
     * callFromWhere and cat at FINER, "x" becomes "x:  from " plus a stack trace, while at FINE
     * alone just "x" is logged. A failing callable logs a warning, and the plain message is still
     * logged.
     */
    public static void fine(String s, Callable<String> e, String cat) {
        if (impl.isLoggable(Level.FINER, cat)) {
            try {
                s += ": " + e.call();
            } catch (Exception f) {
                warning(f);
            }
        }
        fine(s, cat);
    }

    public static void fine(String s, String cat) {
        impl.fine(s, cat);
    }

    public static void finer(String s) {
        finer(s, null);
    }

    public static void finer(String s, String cat) {
        impl.finer(s, cat);
    }

    public static void finest(String s) {
        finest(s, null);
    }

    public static void finest(String s, String cat) {
        impl.finest(s, cat);
    }

    public static Level getDefaultLevel() {
        return impl.getLevel();
    }

    /** Log paths are relative to the logging directory */
    public static String getPathForFileSave(String string, String cat) {
        // For example, loggingDir /app/logs with cat "capture" and string "a.txt" gives
        // /app/logs/capture/a.txt. A null cat gives a "null" directory segment.
        return loggingDir.getAbsolutePath() + "/" + cat + "/" + string;
    }

    public static void info(final String s) {
        info(s, null);
    }

    public static void info(final String s, String cat) {
        impl.info(s, cat);
    }

    public static void info(Throwable e) {
        impl.log(Level.INFO, e.getMessage(), null, e);
    }

    public static void info(Throwable e, String cat) {
        impl.log(Level.INFO, e.getMessage(), cat, e);
    }

    public static boolean isConfig(String cat) {
        return impl.isLoggable(Level.CONFIG, cat);
    }

    public static boolean isFine(String cat) {
        return impl.isLoggable(Level.FINE, cat);
    }

    public static boolean isInfo(String cat) {
        return impl.isLoggable(Level.INFO, cat);
    }

    public static boolean isLoggable(final Level level) {
        return impl.isLoggable(level);
    }

    public static boolean isLoggable(Level level, String cat) {
        return impl.isLoggable(level, cat);
    }

    public static void log(String s, final Level level, final String cat,
            Throwable e) {
        impl.log(level, s, cat, e);
    }

    /**
     * Like fatalInAssert(String) but at WARNING: the assertion fails when assertions are enabled,
     * and otherwise the message is only logged as a warning.
     */
    public static void maybeAssert(final String msg) {
        assert false : msg;
        warning(msg);
    }

    /**
     * Logs the formatted object at WARNING, above the INFO default set in LogConfig.configure.
     */
    public static void out(Object s) {
        warning(ObjectUtil.format(s));
    }

    public static void removeLogHandler(LogHandler handler) {
        impl.removeLogHandler(handler);
    }

    /**
     * Discards the current LogManager together with whatever was registered on it;
     * LogConfig.commonSetup re-adds its handler right after calling this.
     */
    public static void reset() {
        impl = new LogManager();
    }

    /**
     * Saves the contents asynchronously under the logging directory. If a save
     * fails, numbered versions of the file name are tried in turn.
     */
    public static String save(final String string,// no contents, just name
            final String contents, final String cat) {
        // Computed at call time, so the returned path reflects loggingDir now, even though the
        // write happens later.
        final String baseFileString = getPathForFileSave(string, cat);

        // Tries the base name first, then -1 through -9 inserted before the last dot, and stops at
        // the first successful write. After the tenth failure the wrapped exception is thrown
        // inside the task; the Future returned by submit is not kept, so no caller sees it.
        fileSaving.submit(() -> {
            for (int i = 0; i < 10; i++) {
                String fileString = baseFileString;
                if (i > 0) {
                    int strIndex = fileString.lastIndexOf(".");
                    fileString = fileString.substring(0, strIndex) + "-" + i
                            + fileString.substring(strIndex);
                }

                try {
                    FileUtil.saveFile(fileString, contents);
                    break;// we're good
                } catch (Throwable t) {
                    if (i == 9) {// exceeded number of retries
                        throw ExceptionUtil.wrap(t);
                    }
                }
            }
        });

        // Returned before the write completes, and it names the base file even when a numbered
        // variant is the one that gets written.
        return baseFileString;
    }

    public static void setDefaultLevel(Level level) {
        impl.setDefaultLevel(level);
    }

    public static void setLevel(Class<? extends EyeService> servClass,
            Level level) {
        setLevel(ServiceUtil.getCat(servClass), level);
    }

    public static void setLevel(EyeService s, Level level) {
        setLevel(ServiceUtil.getCat(s.getClass()), level);
    }

    public static void setLevel(String cat, Level level) {
        impl.setLevel(cat, level);
    }

    public static void severe(String s) {
        severe(s, null, null);
    }

    public static void severe(String s, String cat) {
        severe(s, cat, null);
    }

    public static void severe(String s, String cat, Throwable t) {
        impl.severe(s, cat, t);
    }

    public static void severe(String msg, Throwable t) {
        impl.severe(msg, null, t);
    }

    public static void severe(Throwable t) {
        impl.severe(t.getMessage(), null, t);
    }

    public static void temp(Object o) {
        // Uses the fixed category "temp"; o + "" turns null into "null".
        impl.warning(o + "", "temp", null);
    }

    public static void temp(Object o, Throwable e) {
        impl.warning(o + "", "temp", e);
    }

    /**
     * A Throwable is routed to warning(Throwable), so that its message and stack trace are logged.
     * Anything else, null included, becomes a string through s + "" and then passes through
     * ObjectUtil.format.
     */
    public static void warning(Object s) {
        if (s instanceof Throwable) {
            warning((Throwable) s);
        } else {
            warning(s + "", null, null);
        }
    }

    public static void warning(Object s, String cat) {
        warning(s, cat, null);
    }

    public static void warning(Object s, String cat, Throwable e) {
        impl.warning(ObjectUtil.format(s), cat, e);
    }

    public static void warning(Object s, Throwable e) {
        warning(s, null, e);
    }

    public static void warning(Throwable e) {
        impl.warning(e.getMessage(), null, e);
    }

    static void registerLevel(Level level) {
        impl.registerLevel(level);
    }
}
