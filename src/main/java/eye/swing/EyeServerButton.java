package eye.swing;

import java.awt.event.ActionEvent;

/**
 * A button whose click asks the server: doInBackground runs off the event thread and its result
 * is handed to done on the event thread. The button is disabled while the request runs.
 */
public abstract class EyeServerButton<T> extends EyeButton {

	@Override
	public void actionPerformed(ActionEvent e) {
		// Disabled so a second click cannot start another request; doCleanup enables it again.
		setEnabled(false);
		new EyeWorker() {
			// Set on the background thread and read in done on the event thread.
			T result;

			@Override
			public void doCleanup() {
				setEnabled(true);
			}

			@Override
			protected void doInBackground() {
				result = EyeServerButton.this.doInBackground();
			}

			@Override
			protected void done() {
				EyeServerButton.this.done(result);
			}
		}.execute();
	}

	protected abstract T doInBackground();

	protected abstract void done(T result);
}
