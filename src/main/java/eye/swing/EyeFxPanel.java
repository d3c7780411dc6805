package eye.swing;

import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A Swing panel showing JavaFX content. Once the panel is built, display runs on the FX thread
 * to create the content; work given to run or action before that waits until it is done, and
 * then runs on the FX thread in order. An action set with setAction runs on the Swing thread as
 * soon as the content is there. Where JavaFX cannot start (no GTK 3, say), the panel says so and
 * stays empty.
 */
public abstract class EyeFxPanel extends JPanel {

	/** why JavaFX could not start; once it failed, no panel tries again (a second try hangs) */
	private static Throwable fxFailure;

	private StackPane root;
	private boolean displayed;
	private final List<Runnable> waiting = new ArrayList<Runnable>();
	private EyeAction action;
	private JFXPanel fx;

	public EyeFxPanel() {
		super(new BorderLayout());
		// After one failure no panel creates a JFXPanel again.
		if (fxFailure == null) {
			try {
				fx = new JFXPanel();
			} catch (Throwable t) {
				fxFailure = t;
				Log.warning(t);
			}
		}
		if (fx == null) {
			add(new JLabel("JavaFX could not start: " + fxFailure.getMessage()), BorderLayout.CENTER);
			return;
		}
		add(fx, BorderLayout.CENTER);
		// Keeps the FX thread alive when no FX window is open, as more panels may still be built.
		Platform.setImplicitExit(false);
		// started from the Swing thread after the subclass constructors are done
		SwingUtilities.invokeLater(() -> Platform.runLater(this::init));
	}

	/** loads the text (html, say) into the content, on the FX thread, after display */
	public void action(final String arg) {
		run(() -> doAction(arg));
	}

	/** runs on the FX thread, after display */
	public void run(Runnable runnable) {
		// Until init has run, work is queued here; init runs the queue on the FX thread in the
		// order given.
		synchronized (waiting) {
			if (!displayed) {
				waiting.add(runnable);
				return;
			}
		}
		// On the FX thread the work runs at once, before the caller goes on.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	/** runs the action on the Swing thread once the content is displayed */
	public void setAction(EyeAction action) {
		synchronized (waiting) {
			if (!displayed) {
				this.action = action;
				return;
			}
		}
		SwingUtilities.invokeLater(action::act);
	}

	/** puts the node in the scene, over what is there */
	protected void add(Node node) {
		root.getChildren().add(node);
	}

	/** creates the content, on the FX thread */
	protected abstract void display();

	/** what action(arg) does, on the FX thread */
	protected void doAction(String arg) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " takes no action " + arg);
	}

	private void init() {
		try {
			root = new StackPane();
			// the scene takes its size from the content there when it is set
			display();
			fx.setScene(new Scene(root));
		} catch (Throwable t) {
			// On failure displayed stays false, so queued work, later work and the action never
			// run.
			Log.warning(t);
			SwingRenderingService.get().lazyReport(t);
			return;
		}
		List<Runnable> ready;
		EyeAction pending;
		// Queue and action are taken under the lock and run outside it, so a call to run or
		// setAction meanwhile either is queued before this point or goes straight through.
		synchronized (waiting) {
			displayed = true;
			ready = new ArrayList<Runnable>(waiting);
			waiting.clear();
			pending = action;
			action = null;
		}
		for (Runnable r : ready) {
			r.run();
		}
		if (pending != null) {
			SwingUtilities.invokeLater(pending::act);
		}
	}
}
