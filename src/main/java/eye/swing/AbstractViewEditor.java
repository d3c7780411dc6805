package eye.swing;

import com.jidesoft.docking.AutoHideContainer;

import eye.swing.menu.EqMenuBar;
import eye.swing.stock.EditorView;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.UserParseException;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** When you click on something, you get an editor for it.
 */
public abstract class AbstractViewEditor<GVodel extends Vodel, GDisplay extends JComponent & VodelDisplay> extends EyePanel implements S.EyeInput {
	public GVodel vodel;
	protected GDisplay display;
	protected boolean finishing;
	protected boolean hideErrorOnNextKey;
	
	@Override
	public void cancel() {
		cleanup();
	}

	@Override
	public void checkLeftClick(MouseEvent e) {
		Component c = e.getComponent();	
		
		// Clicks inside the editor or its display never end editing.
		if (isChildComponent(c))
			return;
		
		// Clicks on instances of inner classes of any class whose name ends in "Editor" are
		// ignored as well.
		if (c.getClass().toString().contains("Editor$"))
			return;
		
		if (c instanceof VodelDisplay) {
			return; // clicking on something else means you're fine with keeping focus
		} else if (c instanceof JLabel && ((JLabel)c).getLabelFor() instanceof JLabelDisplay) {
			return; // it'll be handled when the receiving component gets focus
		} else if (ignoreLeftClick(c)) {
			// Consumed events are checked only after the cases above, so those cases return
			// regardless of consumption.
			return;
		} else if (e.isConsumed()) {
			return; // no longer care if someone consumed it	
		} else {
			Log.config("Switched focus to null due to mouse click:" + c, "focus");
			// Any other click clears the active editor.
			S.setEditor(null); // we're about to change the focus; let everyone know to cancel
			return;
		}
	}

	public final boolean finish() {
		return finish(false);
	}
	
	@Override
	public final boolean finish(boolean expectConflict) {
		try {
			Log.fine("Start Finish:" + expectConflict);
			// This guards against re-entry, for example when finishing causes focus changes that
			// call finish again. A nested call returns false without doing any work.
			if (finishing) {
				Log.config("Interupted finishing", "focus");
				return false;
			}

			finishing = true;
			// The editor may outlive its vodel or page, so finishing a detached vodel is skipped
			// and treated as success.
			if (vodel.isDescendantOf(Env.getPage()) && vodel.isLive()) {
				doFinish();
			} else {
				Log.warning(this + " is no longer visible or valid, so skipping finish", "focus");
			}
		}  catch (Throwable e) {
			// A forced finish swallows errors. Expected user errors are not even logged.
			if (expectConflict) {
				if (e instanceof UserException && ((UserException) e).expected) {
					// do nothing
				} else {					
					Log.warning("Had to ignore exception because of forced finish of " + this,
							 e);
				}
			} else if (e instanceof UserParseException) {
				if (e.getCause() instanceof UserException) {
					// assume the exception is more appropriate to show than the parse failure, 
					// which just tells us that the user pressed enter while an invalid number was put in. 
					// No need to bug him or her about it
					reportKey("<HTML>" + e.getMessage() + "<br><i>" + e.getCause().getMessage());
				} else {
					reportKey(e.getMessage());
				}
				// Parse errors keep the editor open with focus so the user can correct the input.
				// The finishing flag is reset by hand because cleanup is not run on this path.
				requestFocus();
				finishing = false;
				return false;
			} else if (vodel != null && !vodel.isLive()) { // problems should be dealt with, the code shouldn't move onward.
				Log.severe(e);
				// Failing on a dead vodel is treated as a program error and aborts the caller.
				throw new Interupt("Should not be finishing if it's already dead");
			} else {
				SwingRenderingService.get().report(e);
				final Vodel vodel = this.vodel;
				// need to undo this one
				cleanup();
				// The vodel is captured before cleanup because cleanup may change the editor's
				// state. If it is still live, the error was shown and the finish counts as done;
				// otherwise the edit is undone later.
				if (vodel.isDescendantOf(Env.getPage()) && vodel.isLive()) {
					return true;
				} else {
					final EditorView view = (EditorView) S.root;
					new LazyAction() {
						
						@Override
						public void run() {
							view.undo();
						}
					};					
					return false;
				}
			}
		}
		// Cleanup runs only after a successful or skipped doFinish.
		cleanup();
		return true;
	}
	
	public GDisplay getDisplay() {
		return display;
	}

	@Override
	public boolean isDirty() {
		return true;
	}
	
	@Override
	public boolean isFinishing() {
		return finishing;
	}

	/** enforces standard cleanup */
	@Override
	public final void report(final String message) {
		SwingRenderingService.get().report(message);
		// If the editor is not on screen, nobody can fix the error, so the editor is cleaned up.
		if (!isShowing()) {
			cleanup();			
		}
		
	}

	/** User may have pressed enter key on a date editor, but not intended 
	 * to finish it yet if there's more to be typed */
	public final void reportKey(String msg) {
		report(msg);
		// The next key press will hide the message, since the user may still be typing a valid
		// value.
		hideErrorOnNextKey = true;
		
	}

	@Override
	public abstract void requestFocus();

	public void setDisplay(GDisplay display) {
		Log.config("Set editor for " + display, "focus");
		assert display != null;
		// The display must be a VodelDisplay with a non-null vodel. doBegin runs only after both
		// fields are set.
		this.vodel = (GVodel) ((VodelDisplay)display).getVodel();
		assert vodel != null;

		this.display = display;
		assert display != null;
		
		doBegin();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
	
	protected void cleanup() {
		if (Log.isConfig("focus"))
			Log.config("Exit Editor for " + display, "focus");
		doCleanup();
		S.clearFocus();
		// finishing is reset last, so a re-entrant finish stays blocked throughout doCleanup.
		finishing = false;
	}

	protected abstract void doBegin();

	protected abstract void doCleanup();

	protected abstract void doFinish();

	protected boolean ignoreLeftClick(Component c) {
		if (c instanceof EqMenuBar || c instanceof JMenuItem)
			return true;
		if (c instanceof AutoHideContainer)
			return true;
		
		// The check walks up the parents, so a click anywhere inside a menu bar, menu item, or
		// auto-hide container is ignored.
		if (c.getParent() != null)
			return ignoreLeftClick(c.getParent());
		return false;
	}

	protected boolean isChildComponent(Component c) {
		return SwingUtilities.isDescendingFrom(c, this) 
			|| SwingUtilities.isDescendingFrom(c, display); // also covers editor display
	}

	
	public AbstractViewEditor(LayoutManager lm) {
		super(lm);
	}
}
