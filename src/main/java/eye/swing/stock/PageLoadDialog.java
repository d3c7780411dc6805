/*
 * Lets the user pick a saved item of one EyeType from a load tree and hands the chosen node to a
 * subclass. createContent calls setupLoadTree, which builds a local LoadTreeVodel, adds it to the
 * current account page, fills it from the home navigation node, renders it as a ControlTreeView
 * and then runs the onLoadTree hook. The OK button is hidden, so picking a node is what completes
 * the dialog: the value-change handler passes the node to onLoad and, if it is accepted, calls
 * callRun. cleanup kills the tree only when this dialog created it.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.HasAccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.swing.Colors;
import eye.swing.EyeDialog;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.widget.EyeBorderPanel;
import eye.transfer.EyeType;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.ValueChangeEvent.ValueChangeHandler;
import eye.vodel.page.Env;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public abstract class PageLoadDialog extends EyeDialog {
	protected LoadTreeVodel loadTree;
	protected final String target;
	protected final EyeType type;
	protected final String imageUrl;
	public String filter;
	protected String[] includeCats;
	/**
	 * Marks that this dialog built loadTree itself, so cleanup kills only a tree it owns.
	 */
	private boolean createdLoadTree;

	public PageLoadDialog(final EyeType type) {
		// The default title comes from the type label, e.g. a type labelled "Portfolio" gives
		// "Select a Portfolio".
		this(type, "Select a " + type.label());
	}

	public PageLoadDialog(final EyeType type, final String title) {
		this.type = type;
		// The icon name is the enum constant name plus ".png"; setupLoadTree hands it to the
		// shared cell renderer as the action icon.
		imageUrl = type.name() + ".png";
		target = type.label();

		setTitle(title);
		setPreferredSize(Sizes.getFrameDim(.8));
	}

	@Override
	public void cleanup() {
		super.cleanup();
		if (createdLoadTree) {
			if (loadTree != null) {
				loadTree.kill(true);
			}
		}
	}

	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel panel = super.createButtonPanel();
		return panel;
	}

	public void onDelete() {
		Env.getRenderingService().report("Delete not implemented yet");
	}

	@Override
	protected EyeBorderPanel createContent() {
		// The tree must exist before its widget is cast and placed in the panel below.
		setupLoadTree();
		final EyeBorderPanel panel = new EyeBorderPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		panel.setBackground(Colors.controlBody);
		panel.center((ControlTreeView) loadTree.getWidget());
		return panel;
	}

	protected void createLoadTree() {
		loadTree = new LoadTreeVodel();
		createdLoadTree = true;
		// filter is copied only when set, so a null filter leaves the tree's own value in place.
		if (filter != null) {
			loadTree.filter = filter;
		}
		loadTree.setLocal(true);
		((HasAccountPage) Env.getPage()).add(loadTree);
		NavService.get().ensureHome().copy(loadTree, type, null);

	}

	@Override
	protected JButton createOkButton() {
		final JButton button = super.createOkButton();
		// Hidden because selecting a node completes the dialog through the handler installed in
		// customize.
		button.setVisible(false);
		return button;
	}

	protected void customize(final ControlTreeView view) {
		loadTree.addValueChangeHandler(new ValueChangeHandler() {

			@Override
			public void onVodelChange(final ValueChangeEvent event) {
				// A null value, such as the cleared selection after a rejected node, is ignored.
				final LoadNode value = loadTree.getValue();
				if (value != null) {
					done(value);
				}
			}
		});
	}

	/**
	 * Returning false rejects the node: done clears the tree selection and the dialog stays open.
	 */
	protected abstract boolean onLoad(LoadNode node);

	/** Hook to apply categories, filters,etc after tree is loaded */
	protected void onLoadTree() {
	}

	@Override
	protected boolean run() {
		// Nothing is left to do here, since the chosen node was already handled by onLoad before
		// callRun.
		return true;
	}

	protected final void setupLoadTree() {
		createLoadTree();
		// ensureWidget supplies the view that customize receives; onLoadTree runs last, so hooks
		// see a tree that is already rendered and wired.
		final ControlTreeView view = (ControlTreeView) ((SwingRenderingService) Env
				.getRenderingService()).ensureWidget(loadTree);
		customize(view);
		SwingRenderingService.get().cellRenderer.setActionIcon(imageUrl);
		setBackground(Colors.controlBody);
		onLoadTree();
	}

	private boolean done(final LoadNode node) {
		try {
			if (node == null) {
				return false;
			} else {
				if (!onLoad(node)) {
					loadTree.setValue(null, false);
					return false;
				}
				callRun();
			}
		} catch (Throwable t) {
			cleanup();
			SwingRenderingService.get().lazyReport(t);
		}
		return true;
	}

}
