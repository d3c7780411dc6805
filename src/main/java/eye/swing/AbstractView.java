package eye.swing;

import eye.swing.widget.EyePanel;
import eye.vodel.Vodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;

import javax.swing.JComponent;

/**
 * The base of every view: the panel that shows one vodel. SwingRenderingService creates the view
 * registered for the vodel's type and calls renderView, which runs display to build the
 * content, hooks the view to the vodel's events and makes it the vodel's widget. A view is
 * cleared when its vodel drops it, and mothballed when the page that shows a global vodel goes
 * away.
 */
public abstract class AbstractView<GVodel extends Vodel> extends EyePanel {

	/**
	 * Set by renderView and nulled by clear.
	 */
	public GVodel vodel;

	/** the dock showing this view, once it is put in one */
	protected EyeDock dock;

	/** builds the content of the view from its vodel */
	public abstract void display();

	/**
	 * Shows the vodel: sets it, runs display, registers the view for the vodel's refresh and
	 * value change events when it handles them, and finally makes the view the vodel's widget
	 * (display may still clear the old widgets of the vodel and its children).
	 */
	@SuppressWarnings("unchecked")
	public void renderView(GVodel vodel) {
		// Set before display, which builds from it.
		this.vodel = vodel;
		// Handlers are added after display, so changes display itself makes do not call back into
		// a half-built view.
		display();
		if (this instanceof VodelRefreshEvent.VodelRefreshHandler) {
			vodel.addVodelRefreshHandler((VodelRefreshEvent.VodelRefreshHandler) this);
		}
		// Needs both sides: a view that handles value changes and a vodel that fires them.
		if (this instanceof ValueChangeEvent.ValueChangeHandler
				&& vodel instanceof ValueChangeEvent.HasValueChangeHandlers) {
			((ValueChangeEvent.HasValueChangeHandlers) vodel)
					.addValueChangeHandler((ValueChangeEvent.ValueChangeHandler) this);
		}
		vodel.setWidget(this);
	}

	/** the vodel has dropped this view: it is emptied, taken off the screen and let go */
	public void clear() {
		// The widget is killed while dock and vodel are still set; the fields are nulled only
		// afterwards.
		SwingRenderingService.get().killWidget(this);
		dock = null;
		vodel = null;
	}

	/** the widget of the vodel, rendering it only when it has none yet */
	public <W extends JComponent> W ensureWidget(Vodel v) {
		return SwingRenderingService.get().ensureWidget(v);
	}

	public EyeDock getDock() {
		return dock;
	}

	/** the view of the page this view is on */
	public PageView getPageView() {
		// Any view other than a page answers S.root.
		return this instanceof PageView ? (PageView) this : S.root;
	}

	public GVodel getVodel() {
		return vodel;
	}

	/**
	 * Takes the view off the screen but keeps it, with its vodel, for the next page that shows
	 * the same global vodel.
	 */
	public void mothBall() {
		// A view already off screen is left alone. The vodel and its handlers stay, so the next
		// page can reuse the view.
		if (getParent() != null) {
			getParent().remove(this);
		}
		dock = null;
	}

	/** renders a new widget for the vodel */
	public <W extends JComponent> W render(Vodel v) {
		return SwingRenderingService.get().renderVodel(v);
	}

	/** renders a new widget for a vodel below this view's vodel */
	public <W extends JComponent> W renderChild(Vodel child) {
		// Only checked when assertions are enabled.
		assert child.isDescendantOf(vodel) : child + " is not below " + vodel;
		return render(child);
	}

	public void setDock(EyeDock dock) {
		this.dock = dock;
	}
}
