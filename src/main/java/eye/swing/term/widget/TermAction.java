/*
 * Menu and keyboard actions that edit a strategy's term tree: inserting, copying, cutting,
 * pasting, deleting, plotting, renaming and cloning terms. Each action first resolves a target
 * TermView through getView: an explicitly set view, else the term under the last display,
 * highlight or hover, with detached roots swapped for the strategy's last added term. Subclasses
 * then call into that view or its vodel. The static helpers build submenus whose items are created
 * at open time, so they reflect the current variable terms. The strategy's internal clipboard and
 * the system clipboard are shared by the copy, paste and clear actions.
 */
package eye.swing.term.widget;

import eye.client.yaml.StrategyDatum;
import eye.page.stock.DataEditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.service.ServiceEnv;
import eye.swing.AbstractViewEditor;
import eye.swing.Colors;
import eye.swing.EyeAction;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ViewAction;
import eye.swing.menu.EyeMenu;
import eye.swing.pick.HoldingView;
import eye.swing.pick.WatchlistView;
import eye.swing.stock.EditorView;
import eye.swing.stock.PageLoadDialog;
import eye.swing.term.AbstractRootOpJ;
import eye.transfer.EyeType;
import eye.transfer.EyeYaml;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

@SuppressWarnings("serial")
abstract public class TermAction extends ViewAction {

	/**
	 * When non-null, getView uses this view directly; it is set by addToMenu(TermView, EyeMenu)
	 * and setView, and otherwise the target is looked up at run time.
	 */
	public TermView view;
	/**
	 * Created lazily by getYaml and then reused for the life of this action.
	 */
	private EyeYaml yaml;

	protected TermAction(String text) {
		super(text);
	}

	/**
	 * Adds the action to the menu at construction, which lets the anonymous reference actions in
	 * addVarShortcuts be built in a single expression.
	 */
	protected TermAction(String text, EyeMenu menu) {
		super(text);
		addToMenu(menu);
	}

	protected TermAction(String text, String stroke) {
		super(text, stroke);
	}

	/**
	 * The clone actions get no view set, so each resolves its target through getView when it runs.
	 */
	public static void addCloneObjects(EyeMenu menu, final TermView view) {
		EyeMenu clone = new EyeMenu("Clone");
		menu.add(clone);
		new InsertFormulaAction().addToMenu(clone);
		new InsertScreenerAction().addToMenu(clone);


	}

	/**
	 * With a given view, the submenu is added only if that view holds a ValueTermVodel and the
	 * strategy has at least one var term; with a null view it is always added and the checks move
	 * to open time.
	 */
	public static void addVarShortcuts(final EyeMenu menu, final TermView view) {
		final StrategyVodel strat = (StrategyVodel) Env.require("strategy");
		if (view != null) {
			if (!(view.vodel instanceof ValueTermVodel))
				return;
			if (strat.getVarTerms().size() == 0)
				return;
		}
		final EyeMenu insertVar = new EyeMenu("Add reference");
		insertVar.addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent e) {
				
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				
			}

			@Override
			public void menuSelected(MenuEvent e) {
				// Items are rebuilt on every open so the list tracks the current var terms and the
				// current target term.
				insertVar.removeAll();
				TermView current = view==null?T.getView():view;
				
				// Final copy captured by each anonymous item so the rename target is the term seen
				// when the menu opened.
				final TermView saved = current;
				if (current==null || (!(current.vodel instanceof ValueTermVodel)))
					return;
				final TermVodel vodel = current.vodel;
				for (final TermVodel child : strat.getVarTerms()) {
					// Skips the term itself and any variable it sits inside, so a term is never
					// set to refer to a variable that contains it.
					if (!vodel.isDescendantOf(child) && !child.equals(vodel)) {
						assert child.getName()!=null: "How did "+child+"become null?";					
						new TermAction(child.getName(), insertVar) {

							@Override
							public void doAction() {
								saved.setValueToVar(child);

							}

						}.setForeground(Colors.varHighlight);
					}

				}
				
			}
		});
		insertVar.setMnemonic('v');
		insertVar.setForeground(Colors.varHighlight);
		menu.add(insertVar);

	}

	/**
	 * True only for a non-null view whose vodel exists and is not nailed down.
	 */
	private static boolean isNormalTerm(TermView view) {
		return view!=null && view.vodel!=null  && !view.vodel.isNailedDown();
	}
	public void addToMenu(TermView view, EyeMenu menu) {
		this.view = view;
		addToMenu(menu);				
	}

	/**
	 * The mouse listener on the submenu header closes the menu and runs this action, so clicking
	 * the header acts like choosing the action.
	 */
	public EyeMenu asMenu() {
		EyeMenu menu = new EyeMenu(getText());
		menu.addMouseListener(new EyeAction(){
			@Override
			public void act() {
				TermAction.this.closeMenu();
				TermAction.this.actionPerformed();

			}
		});	
		addToMenu(menu);
		return menu;
	}






	public EditorView getPageView() {
		return (EditorView) S.root;
	}

	/**
	 * Lookup order: explicit view; else if the last display is a TermButton, its vodel's widget
	 * but only when live; else the highlight; else the hovered TermButton's owner. Because these
	 * are else-if branches, a TermButton last display with a non-live vodel yields null without
	 * checking highlight or hover.
	 */
	public final TermView getView() {
		TermView view = this.view;
		if (view == null) {
			if (S.getLastDisplay() instanceof TermButton) {
				if (S.getLastVodel().isLive())
					view = (TermView) S.getLastVodel().getWidget();
			} else if (T.getHighlight() != null)
				view = T.getHighlight();
			else if (S.hovered instanceof TermButton)
				view = ((TermButton) S.hovered).owner;
		}

		// A view whose vodel has no parent is replaced by the widget of the strategy's lastAdded
		// term, or by null if that term is not live, has no root term or has no widget.
		if (view != null && view.vodel.getParent() == null) {
			StrategyVodel vodel = StrategyVodel.get();
			if (vodel.lastAdded == null || !vodel.lastAdded.isLive()  || vodel.lastAdded.getRootTerm()==null 
					|| vodel.lastAdded.getWidget()==null)
				view = null;
			else
				view = (TermView) vodel.lastAdded.getWidget();
		}
		Log.config("Current term " + view, "cut-copy");
		return view;

	}

	public EyeYaml getYaml() {
		if (yaml == null) {
			yaml = new EyeYaml();
		}
		return yaml;
	}

	public boolean isActive() {
		return true;
	}

	public void setView(TermView view) {
		this.view = view;
	}

	public boolean shouldBeEnabled(TermView view) {
		return true;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Any open editor is cleaned up before the dialog opens; the chosen node is inserted at the
	 * given view, with the third argument true only when the root is a WatchlistView or
	 * HoldingView.
	 */
	protected void callInsertTerms(final EyeType type, final TermView view) {
		if (S.getLastEditor() != null) {
			S.cleanupEditor();
		}
		new PageLoadDialog(type) {

			@Override
			protected boolean onLoad(final LoadTreeVodel.LoadNode node) {
				final EditorView root = (EditorView) S.root;
				root.insertFormula(node, view, root instanceof WatchlistView
						|| root instanceof HoldingView);
				return true;
			}

		}.display();
	}

	/**
	 * Needs a resolvable view, since getVodel returns null when getView finds none.
	 */
	protected Object getValue() {
		return getVodel().getValue();
	}

	protected TermVodel getVodel() {
		final TermView view = getView();
		if (view == null)
			return null;
		return view.vodel;
	}

	/**
	 * Checks canAddArg in both isActive and doAction, so a direct call on an unsuitable view does
	 * nothing.
	 */
	public static class AddArgAction extends SingleTermAction {

		public AddArgAction() {
			super("Add term", true, "COMMA");
			setIcon(ImageUtil.getIcon("plus210.png", 15));
		}

		@Override
		public void doAction(TermView view) {
			if (view == null)
				return;
			if (view.canAddArg()) {
				view.callAddArg();
			}
		}

		@Override
		protected boolean isActive(TermView view) {
			return view != null && view.canAddArg();
		}

	}

	/**
	 * Closes the current editor first, then adds a clause to the resolved root; nothing happens
	 * when no root is found.
	 */
	public static class AddClauseAction extends TermAction {

		public AddClauseAction() {
			super("Add clause", "SEMICOLON");
			setIcon(ImageUtil.getIcon("plus210.png", 15));
		}

		@Override
		public void doAction() {
			S.setEditor(null);
			final RootTermVodel root = getRoot();
			if (root != null) {
				AbstractRootOpJ.addClause(root);
			}
		}

		@Override
		public boolean isActive() {
			return true;
		}

		/**
		 * Prefers the root term of the current view's vodel and falls back to the docker's vodel
		 * when that is a RootTermVodel.
		 */
		RootTermVodel getRoot() {
			final TermView view = T.getView();
			if (view != null) {
				final RootTermVodel rootTerm = view.vodel.getRootTerm();
				if (rootTerm != null)
					return rootTerm;
			}
			final Vodel vodel = S.docker.getVodel();
			if (vodel instanceof RootTermVodel) {
				return (RootTermVodel) vodel;
			}
			return null;
		}

	}

	/**
	 * A showing BoxEditor, if it was the last editor, creates the variable; otherwise the resolved
	 * view does. The false argument marks the new variable as not plotted.
	 */
	public static class AddNameAction extends TermAction {
		public AddNameAction() {
			super("New Variable", "QUOTE");
		}

		@Override
		public void doAction() {
			final AbstractViewEditor lastEditor = S.getLastEditor();
			if (lastEditor instanceof BoxEditor
					&& lastEditor.isShowing()) {
				((BoxEditor) lastEditor).createNewVar(false);
			} else {
				TermView view = getView();
				if (view != null)
					view.callAddVar(null, false);
			}

		}

		/**
		 * Dereferences the view, so callers must pass a non-null one.
		 */
		@Override
		public boolean shouldBeEnabled(TermView view) {
			return view.vodel.isLocal();
		}

	}

	/**
	 * Same flow as AddNameAction but passes true, so the new variable is plotted.
	 */
	public static class AddNamePlottedAction extends TermAction {
		public AddNamePlottedAction() {
			super("Plot Variable", "shift QUOTE");
		}

		@Override
		public void doAction() {
			final AbstractViewEditor lastEditor = S.getLastEditor();
			if (lastEditor instanceof BoxEditor
					&& lastEditor.isShowing()) {
				((BoxEditor) lastEditor).createNewVar(true);
			} else {
				TermView view = getView();
				if (view != null)
					view.callAddVar(null, true);
			}

		}

		@Override
		public boolean shouldBeEnabled(TermView view) {
			return view.vodel.isLocal();
		}

	}

	/**
	 * Clears both the strategy's internal clipboard and the system clipboard.
	 */
	public static class ClearClipboardAction extends TermAction {
		public ClearClipboardAction() {
			super("Clear Clipboard");
		}

		@Override
		public void doAction() {
			 StrategyVodel.get().clipboard.clearAll();
			 ClipboardUtil.clearAll();

		}

	}

	/**
	 * Copies the term into the strategy's clipboard, then places a text form of it on the system
	 * clipboard.
	 */
	public static final class CopyAction extends SingleTermAction {
		public CopyAction() {
			super("copy", true, "control C");
		}

		@Override
		public void doAction(TermView view) {
			view.vodel.callCopy(); // save it in the clipboard
			copyToText(view);
		}

		@Override
		protected boolean isActive(TermView view) {
			return true;
		}

		/**
		 * Uses the pretty string when USE_HTML_PRETTY_PRINT is set; otherwise emits YAML of the
		 * term, or of its parent when the parent is a var root. The YAML branch assumes the term
		 * has a parent.
		 */
		private void copyToText(TermView view) {
			String text;
			if (TermVodel.USE_HTML_PRETTY_PRINT) {
				text = view.vodel.toPrettyString();
			} else {
				TermVodel vodel = view.vodel;
				TermVodel parent = (TermVodel) view.vodel.getParent();
				if (parent.isVarRoot()) {
					vodel = parent;
				}
				text = StrategyDatum.toYaml(vodel);
			}
			// Passing null as owner means no ownership-lost notification is received.
			StringSelection selection = new StringSelection(text);
			Toolkit.getDefaultToolkit().getSystemClipboard()
			.setContents(selection, null);

		}

	}

	/**
	 * Enabled only when the inherited isEditable accepts the view.
	 */
	public static final class CutAction extends SingleTermAction {
		public CutAction() {
			super("cut", false, "control X");
		}

		@Override
		public void doAction(TermView view) {
			view.callCut(true);
		}

		@Override
		protected boolean isActive(TermView view) {
			return isEditable(view);
		}
	}

	/**
	 * Same condition as isNormalTerm: present and not nailed down.
	 */
	public static class DeleteAction extends SingleTermAction {
		public DeleteAction() {
			super("delete", "DELETE");
		}

		@Override
		public void doAction(TermView view) {
			view.callDelete();
		}

		@Override
		protected boolean isActive(TermView view) {
			return view != null && view.vodel!=null
					&& !view.vodel.isNailedDown();
		}

	}


	/**
	 * Toggles the enabled flag and rerenders; setView relabels the item from the current state and
	 * so needs a non-null view.
	 */
	public static class DisableAction extends SingleTermAction {
		public DisableAction() {
			super("disable/enable", "control d");
		}

		@Override
		public void doAction(TermView view) {
			TermVodel vodel = view.vodel;
			vodel.setEnabled(!vodel.isEnabled());
			view.rerender();
		}

		@Override
		public void setView(TermView view) {
			super.setView(view);
			if (view.vodel.isEnabled()) {
				setText("Disable Term");
			} else {
				setText("Enable Term");
			}
		}

		@Override
		protected boolean isActive(TermView view) {
			return isNormalTerm(view);
		}

	}

	/**
	 * Active when the term's value is an ImportProp or its op is an ImportOp.
	 */
	public static class ExploreFormulaAction extends SingleTermAction {
		public ExploreFormulaAction() {
			super("Explore Formula", false, "control shift E");
		}

		@Override
		public void doAction(TermView view) {
			view.callExplore();
		}

		@Override
		protected boolean isActive(TermView view) {
			return view.vodel.getValue() instanceof ImportProp
					|| view.vodel.op instanceof ImportOp;
		}

	}

	/**
	 * Active only when the term's value is itself a TermVodel, and the inherited doFocus step is
	 * replaced by a no-op.
	 */
	public static final class InlineVarAction extends SingleTermAction {
		public InlineVarAction() {
			super("Inline Variable", "control shift Q");
		}

		@Override
		public void doAction(TermView view) {
			view.callInline();
		}

		@Override
		protected void doFocus(TermVodel vodel, boolean doFocus) {
			// DO NOTHING
		};

		@Override
		protected boolean isActive(TermView view) {
			return view.vodel.getValue() instanceof TermVodel;
		}
	}

	public static class InsertFormulaAction extends TermAction {
		public InsertFormulaAction() {
			super("Clone formula", "control shift F");
		}

		@Override
		public void doAction() {
			callInsertTerms(EyeType.macro, getView());
		}
	}

	public static class InsertOpAction extends TermAction {
		public InsertOpAction() {
			super("Add operator", "control shift O");
		}

		@Override
		public void doAction() {
			final TermView view = getView();
			if (view != null)
				view.callInsertOp();
		}
	}

	/**
	 * isActive reads the view field, not getView, so it is false unless a view was set explicitly.
	 */
	public static class InsertPropAction extends TermAction {
		public InsertPropAction() {
			super("Add property", "control shift P");
		}

		@Override
		public void doAction() {
			final TermView view = getView();
			if (view != null)
				view.callInsertProp();
		}

		@Override
		public boolean isActive() {
			return view != null && view.vodel instanceof ValueTermVodel;
		}
	}

	public static class InsertScreenerAction extends TermAction {
		public InsertScreenerAction() {
			super("Clone screener", "control shift S");
		}

		@Override
		public void doAction() {
			callInsertTerms(EyeType.pickFilter, getView());
		}
	}

	/**
	 * Registers itself in the shared actions list on construction when one is given; add needs
	 * that list to be non-null.
	 */
	public static abstract class ParentAction extends TermAction {

		private final List<ViewAction> actions;

		public ParentAction(String text, String stroke,
				List<ViewAction> actions) {
			super(text, stroke);
			this.actions = actions;
			setChildActions(new ArrayList<>());
			if (actions != null)
				actions.add(this);
		}

		/**
		 * Each child is recorded in the shared list and in this parent's own child actions, and
		 * points back to this parent.
		 */
		public void add(TermAction action) {
			actions.add(action);
			action.parentAction = this;
			getChildActions().add(action);

		}

	}

	/**
	 * While a VarButton is the last display, clipboard text becomes a new variable name; otherwise
	 * the inherited paste applies.
	 */
	public static final class PasteAction extends SingleTermAction {
		public PasteAction() {
			super("paste", "control V");
		}

		@Override
		public void doAction() {
			if (isEditingVar())
				try {
					// Reads the system clipboard as a string; read failures fall through to the
					// catch below.
					String s = (String) Toolkit.getDefaultToolkit()
							.getSystemClipboard()
							.getData(DataFlavor.stringFlavor);
					if (s == null)
						return;
					// Spaces become underscores after trimming, so " my var " becomes "my_var"
					// before the TermInfo.var check.
					final String name = s.trim().replace(" ", "_");
					if (StringUtil.isBlank(name)) {
						return;
					}
					if (TermInfo.var.matches(name.trim())) {
						final TermVodel term = ((VarButton) S.getLastDisplay())
								.getVodel();
				
						// The editor is closed before the rename is queued in a LazyAction rather
						// than called directly.
						S.setEditor(null);
						new LazyAction() {
							@Override
							public void run() {
								((TermView) term.getWidget()).callRename(name);
							}
						};
					} else
						ServiceEnv.report(name
								+ " cannot be used as a variable");
				} catch (HeadlessException | UnsupportedFlavorException
						| IOException e) {
					// Clipboard errors are only logged, and no rename happens.
					Log.warning(e);
				}
			else
				super.doAction();
		}

		@Override
		public void doAction(TermView view) {
			view.callPaste();
		}

		/**
		 * Ignores the view argument: active when the strategy clipboard has an entry or the last
		 * vodel is a ValueTermVodel.
		 */
		@Override
		protected boolean isActive(TermView view) {
			return StrategyVodel.get().clipboard.peek() != null
					|| S.getLastVodel() instanceof ValueTermVodel;
		}

		private boolean isEditingVar() {
			return S.getLastDisplay() instanceof VarButton;

		}

	}

	/**
	 * Active only for terms that are neither already plotted nor nailed down.
	 */
	public static class PlotAction extends SingleTermAction {
		public PlotAction() {
			super("plot variable", false, "control shift l");
		}

		@Override
		public void doAction(TermView view) {
			view.setPlot(true);
		}

		@Override
		protected boolean isActive(TermView view) {
			return !view.vodel.isPlotted() && !view.vodel.isNailedDown();
		}

	}

	/**
	 * Turns plotting off for every rendered var term, then clears cuz when the current page is a
	 * DataEditorPage.
	 */
	public static class PlotToggleAction extends TermAction {
		public PlotToggleAction() {
			super("Unplot all variables", "control shift u");
		}

		@Override
		public void doAction() {
			final StrategyVodel strat = (StrategyVodel) Env
					.require("strategy");
			for (TermVodel vodel : strat.getVarTerms()) {
				if (vodel.isRendered()) {
					((TermView) vodel.getWidget()).setPlot(false);
				}
			}
			if (Env.getPage() instanceof DataEditorPage) 
				((DataEditorPage) Env.getPage()).cuz.clear();

		}
		
	}

	/**
	 * Opens the formula dialog on the term's root. shouldShowInMenu reads the view field, so it
	 * needs a set view and the term's direct parent to be a var root.
	 */
	public static final class SaveMacroAction extends SingleTermAction {
		public SaveMacroAction() {
			super("save variable as formula", "control shift m");
		}

		@Override
		public void doAction(TermView view) {
			new CreateFormulaDialog(view.vodel.getRootTerm()).display();
		}

		@Override
		public boolean shouldShowInMenu() {
			if (!isActive())
				return false;
			return ((TermVodel) view.vodel.getParent()).isVarRoot();

		}

		@Override
		protected boolean isActive(TermView view) {
			TermVodel rootTerm = view.vodel.getRootTerm();
			return rootTerm != null && rootTerm.isVarRoot();
		}
	}

	public static class SetToolTipAction extends SingleTermAction {
		public SetToolTipAction() {
			super("Set ToolTip", "shift 3");
		}

		@Override
		public void doAction(TermView view) {
			// showInputDialog returns null on cancel, and that value goes to setToolTip as is.
			String tooltip = JOptionPane
					.showInputDialog("Set tooltip for "
							+ view.vodel.getHandle());
			view.vodel.setToolTip(tooltip);
		}

		@Override
		public void setView(TermView view) {
			super.setView(view);
			if (view.vodel.hasCustomTooltip()) {
				setText("Update Tooltip");
			} else {
				setText("Set Tooltip");
			}
		}

		@Override
		protected boolean isActive(TermView view) {
			return isNormalTerm(view);
		}
	}

	/**
	 * Active only for nested terms: the parent must exist and not be a var root, and the term must
	 * not be nailed down.
	 */
	public static final class TearOffVarAction extends SingleTermAction {
		public TearOffVarAction() {
			super("move variable to a new tab", "control shift T");
		}

		@Override
		public void doAction(TermView view) {
			view.callTearOff();
		}

		@Override
		protected boolean isActive(TermView view) {
			TermVodel parent = (TermVodel) view.vodel.getParent();
			return parent != null && !parent.isVarRoot()
					&& !view.vodel.isNailedDown();

		}
	}

}
