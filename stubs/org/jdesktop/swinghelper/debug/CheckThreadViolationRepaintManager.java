// Stand-in for org.jdesktop.swinghelper.debug, written from the project's call sites only.
package org.jdesktop.swinghelper.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A repaint manager that logs Swing components being invalidated or repainted off the event
 * dispatch thread. By default only components already on screen are checked; complete checking
 * also reports components not yet shown.
 */
public class CheckThreadViolationRepaintManager extends RepaintManager {
	private static final Logger LOG = Logger.getLogger(CheckThreadViolationRepaintManager.class.getName());

	private boolean completeCheck;

	public void setCompleteCheck(boolean completeCheck) {
		this.completeCheck = completeCheck;
	}

	@Override
	public synchronized void addInvalidComponent(JComponent component) {
		check(component);
		super.addInvalidComponent(component);
	}

	@Override
	public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
		check(component);
		super.addDirtyRegion(component, x, y, w, h);
	}

	private void check(JComponent c) {
		// Also logs plain repaint() calls, which the SwingHelper class lets pass.
		if (!SwingUtilities.isEventDispatchThread() && (completeCheck || c.isShowing())) {
			LOG.log(Level.WARNING, "Swing component used off the event dispatch thread: " + c.getClass().getName(),
					new IllegalStateException("EDT violation"));
		}
	}
}
