package eye.vodel;

import eye.vodel.page.Env;

/**
 * Helpers for wiring vodels.
 */
public class VodelUtil {

    /**
     * Has every user change of the given vodels saved lazily by the page's data service; changes
     * made by code are not saved.
     */
    public static void addLazySave(HasValueVodel<?>... vodels) {
        // Each vodel gets its own handler; calling this twice on a vodel adds a second handler.
        for (HasValueVodel<?> vodel : vodels) {
            vodel.addValueChangeHandler(event -> {
                // Changes made by code fire this handler too, but they are skipped here.
                if (event.userInput) {
                    Env.getDataService().lazySave();
                }
            });
        }
    }

}
