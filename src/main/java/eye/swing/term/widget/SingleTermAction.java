package eye.swing.term.widget;

import eye.swing.LazyAction;
import eye.vodel.term.TermVodel;

/**
 * A term action that works on one term, the current one (see TermAction.getView). It is active,
 * and shown in context menus, only when that term allows it. After the action the term takes the
 * focus back, unless the action was made not to refocus or the term is gone.
 */
@SuppressWarnings("serial")
public abstract class SingleTermAction extends TermAction {

	/** whether the term is focused again after the action */
	private final boolean refocus;

	protected SingleTermAction(String text, boolean refocus, String stroke) {
		super(text, stroke);
		this.refocus = refocus;
	}

	protected SingleTermAction(String text, String stroke) {
		this(text, true, stroke);
	}

	/** runs the action on the current term; does nothing when there is none */
	@Override
	public void doAction() {
		TermView view = getView();
		if (view == null) {
			return;
		}
		TermVodel vodel = view.vodel;
		doAction(view);
		doFocus(vodel, refocus);
	}

	public abstract void doAction(TermView view);

	/** true if there is a current term and the action applies to it */
	@Override
	public boolean isActive() {
		TermView view = getView();
		return view != null && isActive(view);
	}

	public boolean shouldShowInMenu() {
		return isActive();
	}

	/**
	 * Once the action's rerender is done, focuses the term again if asked to and the term is still
	 * on the page.
	 */
	protected void doFocus(final TermVodel vodel, boolean doFocus) {
		if (!doFocus) {
			return;
		}
		new LazyAction() {
			@Override
			public void run() {
				if (vodel.isLive() && vodel.getWidget() instanceof TermView) {
					((TermView) vodel.getWidget()).requestFocus();
				}
			}
		};
	}

	protected abstract boolean isActive(TermView view);

	/** true if the term can be changed by the user */
	protected boolean isEditable(TermView view) {
		return view != null && !view.vodel.isReadOnly();
	}
}
