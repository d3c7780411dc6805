/*
 * Base Swing view for pages that edit a strategy. It supplies the refresh and save toolbar
 * buttons, a "New tab" button that also takes dropped expressions, and variable tabs built from a
 * name dialog. It imports saved formulas from server records on a background worker, and handles
 * save, save-as and undo. The overview dock must exist before the summary is rendered into it, so
 * doRenderBeforeData creates it and doRenderWithData fills it. The saveButton and overview fields
 * are built during rendering and cleared in doNullifyFields. The blockUpdate field gates
 * maybeUpdate while an undo re-renders the strategy.
 */
package eye.swing.stock;

import eye.EyeConstants;
import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.StrategyDatum;
import eye.page.stock.EditorDataService;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.service.AuthService;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.AbstractNameDialog;
import eye.swing.common.NameDialog;
import eye.swing.common.screen.BreadCrumbsView;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.pick.WatchlistView;
import eye.swing.strack.EyeToolBar;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.StrategyView;
import eye.swing.term.widget.AbstractTermTransferHandler;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermEditor;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.service.naming.TermNamer;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import net.miginfocom.layout.LC;

import org.apache.commons.lang3.StringUtils;

abstract public class EditorView<GPage extends EditorPage> extends HasAccountView<GPage> {
	protected EyeButton saveButton;
	protected EyeDock overview;
	
	public String defaultName;
	
	/**
	 * While set, maybeUpdate() does nothing; set during undo and cleared if undo fails or has nothing to undo
	 */
	public boolean blockUpdate;
	

	
	/**
	 * Opens the tab-naming dialog only when S.setEditor(null) returns true. In run, a blank entry
	 * becomes "plot_" plus a name from the naming service. The name is then formatted and checked.
	 * A failed check is reported in the dialog and run returns false.
	 */
	public void createVarTab() {
		if (S.setEditor(null)) {
		new AbstractNameDialog("New Tab Name", "") {

			@Override
			protected boolean run() {
				String raw = name.getText().trim();
				if (StringUtil.isEmpty(raw)) {
					raw = "plot_" + Env.getNamingService().getName();
				}
				String formatted;
				formatted = TermVodel.formatName(raw);
				try {
					TermVodel.checkName(formatted);
				} catch (DataEntryException e) {
					super.report("<HTML>" + e.getMessage());
					return false;
				}
				
				TermVodel child = new ValueTermVodel();
				child.setLocal(false);
				
				// Names starting with "assert-" are allowed only for admin users, who get a
				// boolean value op. For anyone else run returns false without a message.
				if (formatted.startsWith("assert-")) {
					if (!AuthService.isAdminUser()) {
						return false;
					}
					child.becomeOp(Ops.getValueFor(OpType.boolOp));
				} else if (StringUtil.hasContent(formatted)) {
					// Any character other than a letter, a digit, % or - becomes an underscore,
					// and then the first letter is lowercased. For example, "Gross Margin" becomes
					// "Gross_Margin" and then "gross_Margin".
					formatted = formatted.replaceAll("[^a-zA-Z0-9%-]", "_");
					formatted = StringUtil.lowerCaseFirstLetter(formatted);
					
				} else {
					// Reached only when the formatted name has no content, so the term namer
					// supplies one.
					formatted = TermNamer.get().createName();
				}
				// A name not already plotted is handled in one of three ways. Special boolean or
				// numeric names get the matching cousin op and are flagged special. Names starting
				// with assert_ or affirm_, or ending in "var" in any case, are kept as they are.
				// Every other name gets a "plot_" prefix, so "gross_Margin" becomes
				// "plot_gross_Margin" while "myVar" is unchanged.
				if (!TermVodel.isPlotted(formatted)) {
					if (EyeConstants.specialBooleans.contains(formatted)) {
						child.becomeOp(Ops.VALUE.boolCousin);
						child.special = true;
					} else if (EyeConstants.specialNums.contains(formatted)) {
						child.becomeOp(Ops.VALUE.numCousin);
						child.special = true;
					} else if (!formatted.startsWith("assert_") && !formatted.startsWith("affirm_") && !StringUtils.endsWithIgnoreCase(formatted, "var")) {
						formatted = "plot_" + formatted;
					}
				}
				child.setName(formatted);
				createVarTab(child);
				return true;
			}
			
		}.display();
		}

		
	}
	
	/**
	 * Wraps the term in a new root term, adds it to the page's strategy and renders it. It then
	 * shows the tab's frame through a LazyAction rather than directly.
	 */
	public void createVarTab(TermVodel vodel) {
		RootTermVodel root = new RootTermVodel();
		root.add(vodel);
		((EditorPage) this.vodel).strategy.add(root);
		AbstractRootOpJ.renderRoot(root);
		new LazyAction() {
			@Override
			public void run() {
				S.docker.showFrame(root.getLabel());
			}
		};
	}

	@Override
	public void customizePopupMenu(JPopupMenu menu, EyeDock dock) {
		super.customizePopupMenu(menu, dock);
		// "Delete Tab" is offered only on docks whose vodel is a variable root. Deletion goes
		// through the first child's TermView. If that throws, the error goes to the admin report
		// and the term is deleted from the model directly.
		if (dock.vodel instanceof RootTermVodel) {
			final RootTermVodel root = (RootTermVodel) dock.vodel;
			if (root.isVarRoot()) {
				menu.add(new EyeMenuItem("Delete Tab") {

					@Override
					public void actionPerformed(ActionEvent event) {
						TermView view = (TermView) root.getChild(0).getWidget();
						try {
							view.callDelete();
						} catch (Throwable e) {
							Env.adminReport("error while deleting tab ", e);
							root.getChild(0).deleteTerm();
						}
					}
				});
			}
		}
	}
	

	@Override
	public void customizeToolBar(EyeToolBar bar) {
		bar.split();
		bar.add(createRefreshButton());
		bar.add(createSaveButton());
	}


	public void insertFormula(final LoadTreeVodel.LoadNode selected) {
		// Formulas are plotted, which gives them the "plot_" prefix, only when this view is a
		// WatchlistView.
		insertFormula(selected, null, this instanceof WatchlistView);
	}
	
	
	
	/**
	 * Runs on an EyeWorker. The background step fetches the record by node type name and id, then
	 * merges its "strategy" data into the page strategy as a root term named after the node. If
	 * the fetch fails, it logs, reports and cancels. The done step renders any new roots and
	 * assigns the imported term to the target term. It then marks the page dirty and out of date
	 * and calls maybeUpdate.
	 */
	public void insertFormula(final LoadTreeVodel.LoadNode selected, final TermView view, final boolean plot) {
		new EyeWorker() {
			// Set in doInBackground and read in done.
			TermVodel primary;
			
			@Override 
			protected void doInBackground() {
				EditorPage page = (EditorPage) Env.getPage();
				EditorDataService service = (EditorDataService) Env.getDataService();
				EyeRecord record;
				try {
					record = service.getRecord(selected.getType().name(), selected.id);
				} catch (Throwable e) {
					Log.warning(e);
					SwingRenderingService.get().report("<HTML>Cannot import <b>" + selected.getName() + "</b>. <br> Perhaps it was deleted?");
					cancel();
					return;
				}
				EyeData data = (EyeData) record.get("strategy");
				String name = selected.toVarName();
				if (plot) {
					name = "plot_" + name;
				}
				StrategyDatum.mergeInRootTerm(page.strategy, data, name);
				primary = (TermVodel) Env.require(name);
			}
			
			@Override
			protected void done() {
				StrategyVodel strategy = (StrategyVodel) Env.require("strategy");
				for (RootTermVodel root: strategy.getRootTerms()) {
					// Renders only roots that have no widget yet and are not marked
					// never-rendered, which covers the roots the merge just added.
					if (root.getWidget() == null && !root.isNeverRendered()) {
						AbstractRootOpJ.renderRoot(root); 
					}
				}
				// When a value editor had focus, its term view is captured from the last vodel
				// before doCleanup runs, and the imported term goes there instead of into the view
				// argument.
				if (S.lastFocused instanceof ValueTermEditor) {
					TermView targetTerm = (TermView) S.getLastVodel().getWidget();
					((ValueTermEditor) S.lastFocused).doCleanup();
					targetTerm.setValueToVar(primary);
				} else if (view != null) {
					view.setValueToVar(primary);
				}
				((EditorPage) vodel).setDirty(true);
				((EditorPage) vodel).setOutOfDate(true);
				maybeUpdate();
			}
		}.execute();
	}
	
	

	/**
	 * Final, so no subclass can bypass the blockUpdate gate.
	 */
	@Override
	public final void maybeUpdate() {
		if (!blockUpdate) {
			super.maybeUpdate();
		} else {
			Log.config("Block update is on", "server.update");
		}
	}
	


	@Override
	public void savePage() {
		// A page that is being browsed can only be saved under a new name. Otherwise the name is
		// asked for if needed, and the save button is disabled until doSavePage's cleanup
		// re-enables it.
		if (((EditorPage) vodel).browsing) {
			savePageAs();
		} else if (shouldStart(true)) {
			showNameDialog(() -> {
				if (saveButton != null) {
					saveButton.setEnabled(false);
				}
				doSavePage();
			});
		}
	}
	
	public void savePageAs() {
		if (shouldStart(true)) {
			new SaveAsDialog(((EditorPage) vodel).getRecordType(), this).display();
		}
	}
	
	/**
	 * Sets the new label and clears the current record before saving. Unlike the other save paths,
	 * it does not call shouldStart.
	 */
	public void savePageAs(String asName) {
		((EditorPage) vodel).summary.labelBox.setValue(asName, true);
		((EditorPage) vodel).clearRecord();
		doSavePage();
	}
	

	
	/**
	 * When no label is needed, after runs at once. Otherwise a NameDialog seeded with defaultName
	 * is shown and after runs from its cleanup. defaultName falls back to the page's blank label
	 * on first use and is kept for later calls.
	 */
	public void showNameDialog(final Runnable after) {
		if (isLabelNeeded()) {
			if (defaultName == null) {
				defaultName = ((EditorPage) vodel).getBlankLabel();
			}
			new NameDialog(((EditorPage) vodel).getRecordType(), defaultName) {
				protected void cleanup() {
					super.cleanup();
					if (after != null) {
						after.run();
					}
				};
			}.display();
		} else {
			if (after != null) {
				after.run();
			}
		}
	}

	/**
	 * Must run on the event thread. Updates stay blocked after a successful undo; blockUpdate is
	 * cleared and focus re-enabled when undo throws or the buffer is empty.
	 */
	public void undo() {
		try {
			assert SwingUtilities.isEventDispatchThread();
			// Set before the undo so that the rendering it triggers cannot start a server update.
			blockUpdate = true;
			// Focus stays off while the strategy is swapped and re-rendered, and comes back on
			// before focus is restored to the undone cell.
			S.setAllowFocus(false);
			T.setBoldedVar(null);
			T.setHighlight(null);	
			StrategyVodel.UndoBuffer.UndoCell cell = StrategyVodel.get().undoBuffer.undo();
			if (cell == null) {
				blockUpdate = false;
				S.setAllowFocus(true);
				return;
			}
			Log.config("strategy has been replaced with previous", "undo");
			((StrategyView) ((EditorPage) vodel).strategy.getWidget()).render();
			S.setAllowFocus(true);
			if ((cell.focus instanceof TermVodel)) {
				cell.focus.requestFocus();
			}
		} catch (Throwable e) {
			blockUpdate = false;
			S.setAllowFocus(true);
			SwingRenderingService.get().report(e);
		} 
	}
	

	//-------------------- PROTECTED AND PRIVATE METHODS --------------------------------------------------------------------------------------------------------  


	protected final EyeButton createLoadButton() {
		EyeButton button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent event) {
				loadPage();
			}
		};
		ImageIcon icon = ImageUtil.getUnscaledIcon("Load-icon.png", Sizes.TOOL_BAR_ICON, Sizes.TOOL_BAR_ICON, true);
		button.setToolTipText("Load (F10)");
		button.setIcon(icon);
		return button;
	}
	
	
	/**
	 * Clicking creates a tab through the naming dialog. The transfer handler makes the button a
	 * drop target only: it reports no export flavors, creates no transferable and starts no drag.
	 */
	protected EyeButton createNewTabButton() {
		EyeButton button = new EyeButton("New tab") {

			@Override
			public void actionPerformed(ActionEvent event) {
				createVarTab();
			}
			
		};
		button.setForeground(Color.black);
		button.setButtonStyle(3);
		ImageIcon icon = ImageUtil.getIcon("Button-Add-icon", 20);
		button.setToolTipText("<HTML>New Tab (Ctrl+T) <br/>  <br/><i> Click to create a new tab<p><b>or</b></p> Drop an expression here to move it to a new tab");
		button.setIcon(icon);
		button.setTransferHandler(new AbstractTermTransferHandler(button, 0.4f) {

			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				try {
					// Control-tree data is always accepted. Term data is accepted unless the term
					// is directly under a root, because it is already a tab's top term. All other
					// data, and any exception, is rejected.
					if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
						return true;
					} else if (support.isDataFlavorSupported(termFlavor)){
					} else {
						return false;
					}
					{
						TermVodel term = getTerm(support);
						if (term.getParent() instanceof RootTermVodel) {
							return false;
						}
					}
					return true;
				} catch (Throwable e) {
					Env.adminReport("While tranfering from " + support, e);
					return false;
				}
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				try {
					if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
						// control tree drops are not accepted here
						return false;
					} else {
						// Tears the dropped term off its current view. Errors are reported, but
						// the method still returns true.
						TermVodel term = getTerm(support);
						TermView origin = (TermView) term.getWidget();
						origin.callTearOff();
					}
				} catch (Throwable e) {
					SwingRenderingService.get().report(e);
				} 
				return true;
			}


			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return false;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				return null;
			}

			@Override
			protected void doStartDrag() {
			}
			
		});

		
		button.setBorder(null);
		return button;
	}
	
	@Override
	protected EyeButton createSaveButton() {
		// Kept in a field so that doSavePage, updateSaveButton and doNullifyFields can reach it.
		saveButton = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent event) {
				savePage();
			}
		};
		ImageIcon icon = ImageUtil.getScaledIcon("Save-icon.png", 20, 20);

		saveButton.setIcon(icon);
		saveButton.setToolTipText("<HTML>Save current strategy. <br><i> Hold down for save as options");
		updateSaveButton();
		return saveButton;
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		saveButton = null;
		overview = null;
	}

	@Override
	protected void doRenderBeforeData() {
		// Created before super renders so that renderSummary, called later from doRenderWithData,
		// has a dock to fill.
		overview = S.docker.north("Overview", "lib/images/Overview.png");
		S.root.concierge = new ConciergeView();
		super.doRenderBeforeData();
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		EditorPage page = (EditorPage) vodel;
		// The summary, the concierge children and the strategy are rendered only when the page has
		// a strategy. The trailing "New tab" panel is registered in either case.
		if (page.strategy != null) {
			renderSummary();
			((ConciergeView) S.root.concierge).doRenderChildren();
			StrategyVodel strategy = page.strategy;
			renderChild(strategy);
		}	
		// A factory rather than a finished component, so the docker builds the panel with a fresh
		// "New tab" button whenever it calls it.
		Callable trailing =  new Callable<JComponent>() {
			@Override
			public JComponent call() throws Exception {
				EyePanel panel = new MigPanel(new LC().fillX().noVisualPadding().height("20").noGrid().insets("0 0p 0 5"));
				EyeButton button = createNewTabButton();
				panel.add(button);
				return panel;
			}
		};
		docker.setTrailing(trailing);
		if (S.docker.getActiveFrame() != null) {
			S.docker.getActiveFrame().init();
		}
	}
	
	protected void doSavePage() {
		// Saves through the page's data service on a server worker. doCleanup re-enables the save
		// button. done clears the browsing state, if it was set, and refreshes the breadcrumb
		// title and the save button's tooltip and menu. It then updates navigation and calls
		// doAfterSave.
		doWaitingForServer(new ServerWorker() {
			@Override
			public void doCleanup() {
				super.doCleanup();
				saveButton.setEnabled(true);
			}
			
			@Override
			protected void doInBackground() {
				((HasAccountDataService) Env.getDataService()).save();
			}

			@Override
			protected void done() {
				if (((EditorPage) vodel).browsing) {
					((EditorPage) vodel).browsing = false;
					BreadCrumbsView breadCrumbs;
					breadCrumbs = (BreadCrumbsView) ((EditorPage) vodel).crumbs.getWidget();
					breadCrumbs.updateTitle();
					updateSaveButton();
				}
				NavService.get().maybeUpdate();
				doAfterSave();
			}
		});
	}
	
	

	

	
	@Override
	protected void doWizard() {
		// New records get the name prompt before afterWizard runs. Existing records use the
		// inherited wizard flow.
		if (((EditorPage) vodel).isNewRecord()) {
			showNameDialog(() ->  afterWizard());	
		} else {
			super.doWizard();
		}
	}

	protected boolean isLabelNeeded() {
		// A label is needed when it still equals the page's blank label or the literal "New".
		return ((EditorPage) vodel).getLabel().equals(((EditorPage) vodel).getBlankLabel()) || ((EditorPage) vodel).getLabel().equals("New");
	}


	
	/**
	 * Renders the summary panel into the overview dock
	 */
	protected void renderSummary() {
		{
			JComponent panel = renderChild(((EditorPage) vodel).summary);
			panel.setBackground(Color.white);
			overview.setContentPane(panel);
		}
		// The label field becomes the overview's default focus only when its widget has been
		// rendered.
		FieldView labelView = (FieldView) ((EditorPage) vodel).summary.labelBox.getWidget();
		if (labelView != null) {
			overview.setDefaultFocusComponent((JComponent) labelView.getDisplay());
		}
	}

	protected final void updateSaveButton() {
		if (saveButton != null) {
			// While browsing, the tooltip offers Save As only and no pulldown is set. Otherwise a
			// pulldown with "Save as..." is attached.
			if (((EditorPage) vodel).browsing) {
				saveButton.setToolTipText("<HTML>Save As (ctrl-S)");
			} else {
				saveButton.setToolTipText("<HTML>Save (Ctrl S) <br><i> Hold down for <b> Save As </b> option"); 
				EyePopupMenu menu = new EyePopupMenu();
				new EyeMenuItem("Save as...", menu) {

					@Override
					public void actionPerformed(ActionEvent event) {
						savePageAs();
					}
			
				};
				saveButton.setPulldown(menu);
			}
		}
	}
	
	@Override
	protected void waitingFor() {
		// The treasury data is ensured before the inherited waiting step. The ticker, nav and
		// editor data services are readied after it.
		FinanceUtil.ensureTreasury();
		super.waitingFor();
		TickerService.get().ready();
		NavService.get().ready();
		EditorDataService.get().ready();
	}
}
