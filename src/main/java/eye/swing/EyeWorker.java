package eye.swing;

import eye.service.EyeService;
import eye.util.charactoristic.Cancelable;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import javax.swing.SwingWorker;

/**
 * message passing: throw &| return
 * 
 * we do not bother passing info from background doing to done(). rather done runs in the event thread and have fields to communicate with and
 * set or read the members. exceptions thrown in the background are kept and handed to handle throwable in the event thread.
 * 
 * base class for a swing worker
 */
public abstract class EyeWorker implements Cancelable {

	public boolean disable = false;

	public boolean useEventThread;

	public Throwable throwable;

	public boolean canceled, registerAsWorker = true;

	// 1 worker never can repeat, or it could overlap with itself.
	public SwingWorker realWorker;

	public EyeWorker() {

	}

	/** @see eye.util.charactoristic.Cancelable#cancel() */
	@Override
	public void cancel() {
		if (this.canceled) {
			return;
		}
		if (disable) {
			return;
		}
		this.canceled = true;
		// realWorker must exist, so calling cancel before execute fails. Once cancel has run, this
		// worker can never run again.
		realWorker.cancel(true);
	}

	public void doCleanup() {
	}

	/**
	 * sets state. we will continue through very soon
	 */
	public void execute() {
		execute(0);
	}

	/** wait a bit then execute in background */
	public void execute(final int wait) {
		if (disable) {
			return;
		}
		if (canceled) {
			Log.warning("How did we get to canceled?");
			return;
		}
		// The page hash is captured so that work started for one page is dropped once the page
		// changes.
		final int currentPageHash = Env.getPageHash();

		realWorker = new SwingWorker() {
			@Override
			protected Object doInBackground() throws Exception {
				if (wait > 0) {
					Thread.sleep(wait);
				}
				try {
					if (currentPageHash != Env.getPageHash()) {
						EyeWorker.this.cancel();
						Log.config("Exiting worker due to different page hash", "control.flow");
						return null;
					}
					if (EyeWorker.this.canceled) {

						return null;
					}
					EyeWorker.this.doInBackground();
				} catch (Throwable e) {
					// Only the first failure is kept, and it marks the worker as canceled so that
					// done skips the normal path.
					if (!EyeWorker.this.canceled) {
						throwable = e;
						EyeWorker.this.canceled = true;
					}
				}
				return null;
			}

			@Override
			protected final void done() {
				// After a page change the worker is not removed from S.root.workers and doCleanup
				// is not called.
				if (currentPageHash != Env.getPageHash()) {
					Log.config("Exiting worker not on current page", "control.flow");
					EyeWorker.this.canceled = true;
					return;
				}
				if (S.root != null && S.root.workers != null && registerAsWorker) {
					S.root.workers.remove(EyeWorker.this);
				}

				if (throwable != null) {
					handleThrowable(throwable);
					doCleanup();
					return;
				}
				if (EyeWorker.this.isCanceled()) {
					EyeWorker.this.doCleanup();
					return;
				}
				try {
					EyeWorker.this.done();

					EyeWorker.this.doCleanup();

				} catch (Throwable e) {
					handleThrowable(e);
				}
			}
		};
		if (this.registerAsWorker) {
			// Requires S.root when registering. Synchronous runs are never removed from workers,
			// since only the SwingWorker's done removes them.
			S.root.workers.add(this);
		}

		if (EyeService.USE_ASYNC && !useEventThread) {
			this.realWorker.execute();

		} else {
			// The synchronous path runs everything on the calling thread, and exceptions propagate
			// instead of reaching handleThrowable.
			this.doInBackground();
			this.done();
			this.doCleanup();
		}
	}

	public boolean isCanceled() {
		// Both methods need realWorker, so they fail before the first execute.
		return canceled || realWorker.isCancelled();
	}

	public boolean isInProgress() {
		return !disable && !canceled && !realWorker.isCancelled() && !realWorker.isDone();
	}

	/** the work itself, run off the event thread when async */
	protected abstract void doInBackground();

	/**
	 * called in event thread, so in general, UI stuff belongs here.
	 */
	protected abstract void done();

	protected void handleThrowable(Throwable e) {
		// The throwable path in done calls doCleanup again after this, so cleanup runs twice and
		// must tolerate repeats.
		doCleanup();
		Env.getRenderingService().report(e);
		throwable = e;
	}

}
