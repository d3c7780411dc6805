package eye.util.logging;

import java.util.logging.Level;

/** Receives the records that the {@link LogManager} lets through. */
public interface LogHandler {

    /**
     * @param cat the category, null for none
     * @param thrown null when the record has no throwable
     */
    void log(Level level, String message, String cat, Throwable thrown);
}
