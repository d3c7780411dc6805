package eye.swing.pick;

import eye.swing.S;
import eye.util.logging.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * One-shot timer that updates the current page when it fires, so that a burst of changes (rows
 * stepped through, rules edited, signals sent) leads to a single update. An update still being
 * prepared when it fires is waited for, by firing again after the same delay.
 */
public class UpdateTimer extends Timer implements ActionListener {

	public UpdateTimer() {
		// It starts with delay 0 and no listener. Each start sets the delay for that run.
		super(0, null);
		// One shot: each fire updates once, unless it is started again.
		setRepeats(false);
		addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// When there is no root page, or it is dead, the update is dropped.
		if (S.root == null || S.root.isDead()) {
			return;
		}
		if (S.root.isPreparingUpdate()) {
			Log.config("Update timer waits for the update being prepared", "server.update");
			// It fires again after the same initial delay, for example another 500 ms.
			super.restart();
			return;
		}
		Log.config("Update timer fired", "server.update");
		S.root.updatePage(false);
	}

	/** makes sure an update comes within delay ms, without putting off one already pending */
	public void check(int delay) {
		if (!isRunning()) {
			// A running timer is left as it is, so an earlier deadline stands.
			start(delay);
		}
	}

	/** updates after delay ms, putting off any update pending */
	public void restart(int delay) {
		// For example, check(500) followed at once by restart(2000) fires 2000 ms after the
		// restart.
		setInitialDelay(delay);
		super.restart();
	}

	/** updates after delay ms; a pending update keeps its own time */
	public void start(int delay) {
		// A running timer keeps its delay, and start does not restart it.
		if (!isRunning()) {
			setInitialDelay(delay);
		}
		super.start();
	}

}
