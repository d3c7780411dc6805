package eye.vodel.service;

import eye.service.EyeService;
import eye.util.Interupt;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.util.prefs.Preferences;

/**
 * Shows the pages to the user: renders them, runs work on the rendering thread, and reports
 * messages and errors.
 */
public abstract class RenderingService extends EyeService {

	public static RenderingService get() {
		// The service of the current env, so it changes when the env does.
		return Env.getRenderingService();
	}

	/** asks the user a yes or no question */
	public abstract boolean ask(String question);

	/** runs the runnable once the user agrees to leave the current page */
	public abstract void canLeavePage(Runnable runnable);

	/** kills the current page and its views */
	public abstract void doKillPage();

	/** puts the current page's views away, so the page can be restored later */
	public abstract void doMothballPage();

	/** shows the current page again */
	public abstract void doRestorePage();

	/** shows a message even when the page cannot */
	public abstract void emergencyReport(Object msg);

	/** a system setting kept for the user between runs; null if not set */
	public String getSystemKey(String key) {
		// Kept in the user's Preferences node for this package, so settings outlast the run and
		// are shared by every subclass.
		return Preferences.userNodeForPackage(RenderingService.class).get(key, null);
	}

	/** a number kept with setSystemKey; null if not set */
	public Float getSystemFloat(String key) {
		String value = getSystemKey(key);
		// A stored value that is not a number makes Float.valueOf throw NumberFormatException.
		return value == null ? null : Float.valueOf(value);
	}

	/** reports the error later, on the rendering thread */
	public abstract void lazyReport(Throwable e);

	/** tells the views of the event's vodel about it */
	public abstract void refresh(VodelRefreshEvent event);

	public abstract void renderPage();

	public abstract void report(CharSequence msg);

	/** @return an interupt the caller can throw */
	public abstract Interupt report(Throwable e);

	public void runOnRenderingThread(Runnable runnable) {
		// Not eager: this may return before the runnable has run.
		runOnRenderingThread(runnable, false);
	}

	/** when eager, waits until the runnable has run */
	public abstract void runOnRenderingThread(Runnable runnable, boolean eager);

	/** moves the application behind the other windows */
	public abstract void sendToBack();

	/** keeps a system setting for the user; null removes it */
	public void setSystemKey(String key, String value) {
		Preferences prefs = Preferences.userNodeForPackage(RenderingService.class);
		if (value == null) {
			// Removed because Preferences.put rejects a null value.
			prefs.remove(key);
		} else {
			prefs.put(key, value);
		}
	}

	/** brings the page's results up to date, optionally refreshing its views */
	public abstract void updatePage(boolean refresh);

}
