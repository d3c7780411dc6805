/*
 * Lets the user add references to a RefListVodel by loading nodes from the PageLoadDialog tree,
 * and shows the refs already chosen in a list above that tree. Loading a node adds its ref, and
 * removing from the list drops it. Both refresh the list through updateCurrent. OK fires the
 * vodel's value change; cancel reverts the vodel's values and keeps the search text. A create
 * button opens an editor page for the ref type, and a one-shot refresh handler appends the newly
 * created ref on return. singleton hides the list and OK button. inInit suppresses the create
 * button, the "Go to definition" items and saving the search text.
 */
package eye.swing.common;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.StyledListCellRenderer;

import eye.page.stock.EditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefListVodel;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

public class RefListDialog extends PageLoadDialog {

	RefListVodel vodel;
	public EyeList<EyeRef> listWidget;
	public boolean inInit;
	public String okText;
	EyePanel listPanel;
	private String helpText;
	/** hide ok button & don't show any selections */
	public boolean singleton;

	public RefListDialog(RefListVodel vodel, String okText) {
		this(vodel, okText, vodel.search, vodel.getToolTip() + vodel.helpText);
	}

	public RefListDialog(RefListVodel vodel, String okText, String startSearch, String helpText) {
		super(vodel.refType);
		setTitle(vodel.getLabel());
		this.vodel = vodel;
		this.okText = okText;
		this.helpText = helpText;
		// A null helpText falls back to the vodel's own help text.
		if (helpText == null) {
			this.helpText = vodel.helpText;
		}
		// startSearch takes precedence over vodel.filter; filter only stores the text and does not
		// run it.
		if (startSearch != null) {
			filter(startSearch);
		} else if (vodel.filter != null) {
			filter(vodel.filter);
		}
	}

	@Override
	public void callCancel() {
		// Failures here are logged so super.callCancel still closes the dialog.
		try {
			vodel.revertValues();
			ControlTreeView controlTree = (ControlTreeView) loadTree.getWidget();
			String search = controlTree.searchBox.getText();
			if (!inInit) {
				vodel.search = search;
			}
		} catch (Throwable e) {
			Log.warning(e);
		}
		super.callCancel();
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel buttons = super.createButtonPanel();
		if (!inInit) {
			EyeButton create = new EyeButton("Create new " + vodel.refType.shortLabel()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					createNew();
				}

				public void createNew() {
					// The handler removes itself first, so it acts on one refresh only. If the
					// editor left a new ref in vodel.newRef, that ref is added, a change is fired
					// and a page update is scheduled.
					Env.getPage().addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {
						@Override
						public void onRefresh(VodelRefreshEvent event) {
							Env.getPage().removeHandler(this, VodelRefreshEvent.VodelRefreshHandler.class);
							if (vodel.newRef != null) {
								EyeRef temp = vodel.newRef;
								assert temp.recordId != null;
								NavService.get().maybeUpdate();
								assert temp.recordId != null;
								vodel.addValue(temp);
								vodel.maybeFireValueChange(true);
								new LazyAction(500) {
									@Override
									public void run() {
										S.root.updatePage(true);
									}
								};
							}
						}
					});
					EditorPage page = (EditorPage) NavService.get().createPage(vodel.refType);
					page.setMasterList(vodel);
					// The dialog is cleaned up before navigating to the editor page.
					cleanup();
					NavService.get().goForward(page);
				}
			};
			create.asRaised();
			create.setIcon(ImageUtil.getScaledIcon(vodel.refType.name(), 20, 20));
			// Index 0 puts the create button ahead of the inherited buttons.
			buttons.add(create, 0);
		}
		return buttons;
	}

	/** show initial filters. don't run the filter now. Just init it. */
	public RefListDialog filter(String search) {
		this.filter = search;
		return this;
	}

	/** show the currently loaded refs */
	public void updateCurrent() {
		DefaultListModel model = new DefaultListModel();
		// Every current ref is copied into a fresh model, which then replaces the old one.
		ArrayList<EyeRef> value = (ArrayList<EyeRef>) (ArrayList) vodel.getValue();
		for (EyeRef r : value) {
			model.addElement(r);
		}
		listWidget.setVisible(false);
		final DefaultListModel model2 = model;
		// The model swap runs on the event thread and scrolls to the last entry, where a newly
		// added ref appears.
		SwingRenderingService.runOnEventThread(new Runnable() {

			@Override
			public void run() {
				listWidget.setModel(model2);
				listWidget.setVisible(true);
				listWidget.ensureIndexIsVisible(model2.getSize() - 1);
			}
		}, false);
	}

	@Override
	protected EyeBorderPanel createContent() {
		try {
			listPanel = new EyePanel(new BorderLayout());
			listWidget = new EyeList<EyeRef>() {

				@Override
				protected void customize(StyledListCellRenderer r, EyeRef t, int ix) {
					r.setText(t.recordLabel);
					if (loadTree.isLive()) {
						ControlTreeView controlTree = (ControlTreeView) loadTree.getWidget();
						// Only the row under the rollover shows its label and description in the
						// tree's tooltip.
						if (ix == listWidget.getNavigationRolloverRow()) {
							controlTree.displayToolTip(Color.black, null, t.recordLabel, t.recordDescription);
						}
					}
				}

				@Override
				protected void remove(EyeRef record) {
					vodel.removeValue(record);
					updateCurrent();
				}
			};
			if (!inInit) {
				new EyeMenuItem("Go to definition", listWidget.popup) {
					@Override
					public void actionPerformed(ActionEvent e) {
						callCancel();
						NavService.get().goForward(listWidget.target);
					}
				};
			}
			// In singleton mode the list panel is hidden, and customize skips adding it to the
			// tree.
			if (singleton) {
				listPanel.setVisible(false);
			} else {
				listPanel.add(listWidget);
				listWidget.setOpaque(true);
			}

			// This must follow creating listWidget, since updateCurrent sets its model.
			updateCurrent();// init the list
			EyeBorderPanel content = super.createContent();
			content.setUI(Colors.propUI.copy());
			if (singleton) {
				okButton.setVisible(false);
			} else {
				okButton.setText(okText);
				// The mnemonic is okText's first character; an empty okText throws here and ends
				// up in the fallback panel below.
				okButton.setMnemonic(okText.charAt(0));
			}
			return content;
		} catch (Throwable e) {
			Log.warning(e);
			EyeBorderPanel p = new EyeBorderPanel();
			p.center(new JLabel("Ops, something went wrong..." + e.getMessage()));
			return p;
		}
	}

	@Override
	protected JButton createOkButton() {
		JButton okButton = super.createOkButton();
		// The button is forced visible here; createContent hides it later in singleton mode.
		okButton.setVisible(true);
		return okButton;
	}

	@Override
	protected void customize(ControlTreeView controlTree) {
		super.customize(controlTree);
		if (!singleton) {
			JScrollPane pane1 = new JScrollPane(listPanel);
			EyeTitledBorder titledBorder = new EyeTitledBorder(vodel.refLabel);
			titledBorder.setTitleColor(Color.white);
			pane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			LoadTreeView treeView = (LoadTreeView) controlTree;
			// The placeholder is replaced by the scrolling list, which has a fixed height of
			// 100px.
			treeView.toolPanel.remove(treeView.toolPanelPlaceholder);
			treeView.toolPanel.add(pane1,
					new CC().dockNorth().height("100px!").gapAfter("20px").gapBefore("20px").gapTop("20px").gapBottom("10px"));
		}
		controlTree.vodel.setToolTip(helpText);
		controlTree.contextMenu = new ControlTreeView.ContextMenu();
		if (!inInit) {
			new EyeMenuItem("Go to definition", controlTree.contextMenu) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only LoadNode entries can be navigated to; the dialog is cancelled before
					// leaving.
					if (controlTree.contextMenu.current instanceof LoadTreeVodel.LoadNode) {
						callCancel();
						LoadTreeVodel.LoadNode node = (LoadTreeVodel.LoadNode) controlTree.contextMenu.current;
						NavService.get().goForward(node);
					}
				}
			};
		}
		controlTree.expandAll();
	}

	@Override
	protected boolean onLoad(LoadTreeVodel.LoadNode node) {
		addRef(node.createRef());
		// Each loaded node adds its ref; the result is true only in singleton mode.
		return singleton;
	}

	@Override
	protected boolean run() {
		// OK always succeeds after firing the value change for the refs gathered so far.
		vodel.maybeFireValueChange(true);
		return true;
	}

	private void addRef(EyeRef value) {
		// The list is redrawn only when addValue reports a change.
		if (vodel.addValue(value)) {
			updateCurrent();
		}
	}

}
