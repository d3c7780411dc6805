package eye.swing;

/** a ServerWorker that runs the given runnable in the background */
public class RunningWorker extends ServerWorker {

	private final Runnable runnable;

	public RunningWorker(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	protected void doInBackground() {
		// Runs on the background thread; done does nothing here.
		runnable.run();
	}
}
