package eye.util.logging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Decides which records to log and hands them to the log handlers. Each category may have its own
 * level; a category without one takes the level of its parent ("server" for "server.update"),
 * and at the top the default level.
 */
public class LogManager {

    /**
     * Copy-on-write, so handlers may be added or removed while a record is being logged.
     */
    private final List<LogHandler> handlers = new CopyOnWriteArrayList<LogHandler>();
    private final Map<String, Level> levels = new ConcurrentHashMap<String, Level>();
    /** the levels set for any category, see {@link #isLoggable(Level)} */
    private final Set<Level> registeredLevels = ConcurrentHashMap.newKeySet();
    private volatile Level defaultLevel = Level.INFO;

    public void addLogHandler(LogHandler handler) {
        handlers.add(handler);
    }

    public void clearLogHandlers() {
        handlers.clear();
    }

    public void config(String message, String cat) {
        log(Level.CONFIG, message, cat, null);
    }

    public void fine(String message, String cat) {
        log(Level.FINE, message, cat, null);
    }

    public void finer(String message, String cat) {
        log(Level.FINER, message, cat, null);
    }

    public void finest(String message, String cat) {
        log(Level.FINEST, message, cat, null);
    }

    public List<LogHandler> getHandlers() {
        // This is the live list, not a copy; changes to it affect logging.
        return handlers;
    }

    /** the default level */
    public Level getLevel() {
        return defaultLevel;
    }

    /** the level that applies to the category */
    private Level levelOf(String cat) {
        String c = cat;
        while (c != null) {
            Level level = levels.get(c);
            if (level != null) {
                return level;
            }
            // Walks up the dotted name, e.g. "server.update", then "server", then the default
            // level.
            int dot = c.lastIndexOf('.');
            c = dot < 0 ? null : c.substring(0, dot);
        }
        return defaultLevel;
    }

    public void info(String message, String cat) {
        log(Level.INFO, message, cat, null);
    }

    /** true when the level is logged in some category, or by default */
    public boolean isLoggable(Level level) {
        // Uses no category, so it can only say whether some category might log the level. A true
        // result still passes through isLoggable(level, cat) in log().
        if (level.intValue() >= defaultLevel.intValue()) {
            return true;
        }
        for (Level registered : registeredLevels) {
            if (level.intValue() >= registered.intValue()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoggable(Level level, String cat) {
        Level threshold = levelOf(cat);
        // OFF has the highest intValue; without the explicit check a record at level OFF would
        // still pass.
        return threshold != Level.OFF && level.intValue() >= threshold.intValue();
    }

    /** hands the record to every handler when its level is logged in the category */
    public void log(Level level, String message, String cat, Throwable thrown) {
        if (isLoggable(level, cat)) {
            for (LogHandler handler : handlers) {
                handler.log(level, message, cat, thrown);
            }
        }
    }

    /** records that the level is used by some category */
    public void registerLevel(Level level) {
        registeredLevels.add(level);
    }

    public void removeLogHandler(LogHandler handler) {
        handlers.remove(handler);
    }

    public void setDefaultLevel(Level level) {
        defaultLevel = level;
    }

    public void setLevel(String cat, Level level) {
        // ConcurrentHashMap throws NullPointerException for a null category or level.
        levels.put(cat, level);
        // Registered levels are never removed, even when the category's level changes.
        // isLoggable(Level) may therefore answer true too often, but never too rarely.
        registerLevel(level);
    }

    public void severe(String message, String cat, Throwable thrown) {
        log(Level.SEVERE, message, cat, thrown);
    }

    public void warning(String message, String cat, Throwable thrown) {
        log(Level.WARNING, message, cat, thrown);
    }
}
