package eye.swing.stock;

import eye.page.stock.DataEditorPage;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.util.logging.Log;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import javax.swing.SwingUtilities;

/**
 * There should be a concept called FileView and DataEditorView
 * that share certain properties - such as exporting and having date ranges.
 * EditorView should also be appropriate for ScreenerView. 
 *
 * @param <G> the edited page type
 */
public abstract class DataEditorView<G extends DataEditorPage> extends EditorView<G> { 
	public EyeDock resultDock;
	public EyeFileMenu fileMenu;
	public ResultsMenu resultMenu;

	/**
	 * Brings the result dock forward unless it is already showing. A null dock is a programming
	 * error, guarded by the assert.
	 */
	public final void maybeShowResults(final EyeDock dock) {
		if (dock != null) {
			EyeDock.Type type = dock.getResultType();
			if (resultDock == null) {
				return;
			}
			boolean concierge = S.root.concierge.frame.isShowing();
			// While the concierge frame is up, the dock is shown only if it shares that frame's
			// parent and is not already showing.
			if (concierge) {
				//maybe the dock is already showing
				boolean alreadyShowing = resultDock.isShowing();
				boolean sameDock = S.root.concierge.frame.getParent().equals(resultDock.getParent());
				if (sameDock && concierge && !alreadyShowing) {
					S.docker.mgr.showFrame(resultDock.getKey(), true);
				}
			}
			else if (!S.docker.isShowing(type)) {
				new LazyAction() {
					public void run() {
						S.docker.showFrame(dock);
					};
				};
			}
		}
		else {
			assert false: "Should not happen";
		}
	}
	
	@Override
	public void onTabSwitch(EyeDock current, EyeDock togo) {
		assert SwingUtilities.isEventDispatchThread();
		super.onTabSwitch(current, togo);
		if (current == togo) {
			return;
		}
		// Skips updates while the root or page is missing, dead, killed or not yet rendered, such
		// as during shutdown or page load.
		if (S.root != null && !S.root.isDead() && S.root.vodel != null && Env.getPage() != null
				&& !Env.getPage().killed && Env.getPage().isRendered()) {
			String toDock = togo.getKey();
			boolean update = false;
			if (toDock.contains("Results")) {
				update = true;
			}
			// current can be null for a new editor dock
			if (current != null && "Overview".equals(toDock)) {
				update = true;
			}
			if (current == S.root.concierge.frame) {
				update = true;
			}
			if (update) {
				new LazyAction() {
					public void run() {
						maybeUpdate();
					};
				};
			}
		}
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		resultDock = null;
		fileMenu = null;
		resultMenu = null;
	}

	@Override
	protected void doRenderWithData() {
		((DataEditorPage)vodel).addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() { 
			@Override
			public void onRefresh(VodelRefreshEvent e) {
				// Identity comparison; it matches only when the event uses this same string
				// constant.
				if (e.propName == "out_of_date") {
					setOutOfDate(((DataEditorPage)vodel).isOutOfDate());
					if (!((DataEditorPage)vodel).isOutOfDate()) {
						restoreKeyboardFocus();
					}						
				}
			};
		});
		super.doRenderWithData();
	}

	/**
	 * if we show up out of nowhere after page is done loading, grab
	 * the focus again. 
	 */
	protected void restoreKeyboardFocus() {
		// Focus is taken back only when results exist and the current dock is an editor.
		if (resultDock != null) {
			EyeDock current = S.docker.current;
			if (current != null && current.type == EyeDock.Type.Editor) {
				Log.config("restore keyboard focus", "focus");
				current.focusOnDefault();
			}
		}
	}

	protected abstract void setOutOfDate(boolean isOOD);
}
