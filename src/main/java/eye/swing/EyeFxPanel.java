package eye.swing;

import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

import javax.swing.SwingUtilities;

/**
 * A Swing panel showing JavaFX content. Once the panel is built, display runs on the FX thread
 * to create the content; work given to run or action before that waits until it is done, and
 * then runs on the FX thread in order. An action set with setAction runs on the Swing thread as
 * soon as the content is there.
 */
public abstract class EyeFxPanel extends JFXPanel {

	private StackPane root;
	private boolean displayed;
	private final List<Runnable> waiting = new ArrayList<Runnable>();
	private EyeAction action;

	public EyeFxPanel() {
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
		synchronized (waiting) {
			if (!displayed) {
				waiting.add(runnable);
				return;
			}
		}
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
			setScene(new Scene(root));
			display();
		} catch (Throwable t) {
			Log.warning(t);
			SwingRenderingService.get().lazyReport(t);
			return;
		}
		List<Runnable> ready;
		EyeAction pending;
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
