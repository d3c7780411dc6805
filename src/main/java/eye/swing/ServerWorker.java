package eye.swing;

/**
 * A worker for a request the page waits on (see PageView.doWaitingForServer, which shows the
 * wait cursor). The answer is taken in by doInBackground itself; when the worker ends, however it
 * ends, the page stops waiting.
 */
public abstract class ServerWorker extends EyeWorker {

	@Override
	public void doCleanup() {
		// S.root may be null, and then there is no page to stop waiting.
		if (S.root != null) {
			S.root.setPreparingUpdate(false);
		}
	}

	/** nothing is left for the event thread by default */
	@Override
	protected void done() {
	}
}
