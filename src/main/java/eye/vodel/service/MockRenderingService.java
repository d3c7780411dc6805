package eye.vodel.service;

import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * Rendering for pages run without a user interface: nothing is shown, work runs on the calling
 * thread, messages are logged and questions are answered no.
 */
public class MockRenderingService extends RenderingService {

	@Override
	public boolean ask(String question) {
		Log.info("Answered no to: " + question);
		// Always false, so a run without a user never waits for an answer.
		return false;
	}

	@Override
	public void canLeavePage(Runnable runnable) {
		// Leaving is never refused; the runnable runs at once on this thread.
		runnable.run();
	}

	@Override
	public void doKillPage() {
		// Closes the whole env, not just a view.
		Env.get().close();
	}

	/** there are no views to put away */
	@Override
	public void doMothballPage() {
		Log.config("mothball page", "control.flow");
	}

	/** there are no views to show again */
	@Override
	public void doRestorePage() {
		Log.config("restore page", "control.flow");
	}

	@Override
	public void emergencyReport(Object msg) {
		Log.severe(ObjectUtil.format(msg));
	}

	@Override
	public void lazyReport(Throwable e) {
		// Reported at once, on the calling thread.
		report(e);
	}

	/** the refresh handlers are told at once */
	@Override
	public void refresh(VodelRefreshEvent event) {
		event.run();
	}

	/** the page counts as shown */
	@Override
	public void renderPage() {
		PageVodel page = Env.getPage();
		page.setRendered(true);
	}

	@Override
	public void report(CharSequence msg) {
		Log.info(msg.toString());
	}

	@Override
	public Interupt report(Throwable e) {
		// An Interupt comes back as it is, so it is not logged again or wrapped twice.
		if (e instanceof Interupt) {
			return (Interupt) e;
		}
		Log.warning(e);
		return new Interupt(e);
	}

	@Override
	public void runOnRenderingThread(Runnable runnable, boolean eager) {
		// eager makes no difference: the runnable has always finished on return.
		runnable.run();
	}

	/** there is no window to move */
	@Override
	public void sendToBack() {
		Log.config("send to back", "control.flow");
	}

	@Override
	public void updatePage(boolean refresh) {
		// refresh is ignored; only the data service's update runs.
		Env.getDataService().update();
	}

	@Override
	protected void init() {
		Log.config("Rendering without a user interface", "services");
	}

}
