/*
 * Builds a filterable category tree beside a tooltip box: a QuickTreeFilterField wraps the vodel's
 * source model in a FilterableTreeModel, and the JTree shows that filtered model. Search text goes
 * to the vodel's updateSearch, which marks matching nodes as included before the filter hides the
 * rest. Each filter refresh then schedules updateFromModel to retitle the search border and
 * re-expand branches. Selecting a row shows its description in the tooltip box. Clicking a leaf or
 * pressing Enter fires it to the node itself and to actionListeners, while clicking a category
 * toggles its user-opened state. display must run first, since most other methods read the tree,
 * search box or display model it builds.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;

import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyePopupMenu;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.charactoristic.Lambda;
import eye.util.logging.Log;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * The controlTree keeps track of all control variables on a page
 * and presents options to modify them.
 * 
 * It will show them by category.
 */
public class ControlTreeView<Vodel extends ControlTreeVodel> extends AbstractView<Vodel>
		implements VodelRefreshEvent.VodelRefreshHandler {

	/**
	 * Search field whose text drives the filter; built in createFilter and bound to the tree in
	 * createTree through setTree.
	 */
	public QuickTreeFilterField searchBox;

	/** what the user sees */
	public FilterableTreeModel displaySource;

	/**
	 * Titled border of the search panel; updateFromModel rewrites its title with the result count.
	 */
	private TitledBorder searchBorder;

	public JTree tree;

	/**
	 * Shows the selected node's description; stays null when createToolTips is overridden to do
	 * nothing, and displayToolTip then returns early.
	 */
	public TooltipBox toolTipBox;

	/**
	 * Told, in list order, after a leaf is fired; while null, only a node that is itself a
	 * Runnable reacts to firing.
	 */
	public List<ActionNodeListener> actionListeners;

	/** synchronized with selection */
	public ControlNode currentNode;

	/**
	 * Menu handed out by popupMenu; the selection listener points it at the selected node and
	 * hides it on every selection change.
	 */
	public ContextMenu contextMenu = null;

	protected MigPanel searchPanel;
	public JScrollPane treeScroller;

	/**
	 * The order matters: createFilter makes the search box, display model and search panel that
	 * createTree and fill use, and updateFromModel needs both the tree and the search border.
	 */
	@Override
	public void display() {
		setLayout(new MigLayout(MigPanel.layoutLC().fill()));
		createFilter();
		createTree();
		createToolTips();
		fillTooltipPanel();
		updateFromModel();
		fill();
		customizeColors();
	}

	/**
	 * When label and name differ, the label is shown as a heading with the name below it in
	 * parentheses; otherwise only the name is shown. The description follows, and the body font is
	 * 14px passed through Sizes.scale.
	 */
	public void displayToolTip(Color c, String label, String name, String description) {
		if (toolTipBox == null)
			return;
		String style = "<HTML><head><style>" + "body{" + "font-size:" + Sizes.scale(14) + "px;}</style></head><body>";
		if (label != null && !label.equals(name)) {
			toolTipBox.setText(style + Styles.Fonts.s7(label, "#34507f") + "<br/>(" + Styles.Fonts.s4(name) + ") <br/>"
					+ description + "</p></body></HTML>");
		} else
			toolTipBox.setText(style + Styles.Fonts.s7(name) + "<br/>" + description + "</body></HTML>");
	}

	public void expandAll() {
		expand(true);
	}

	/** note strange override for the default expanding
	 * this allows the people to close branches 
	 */
	public void expandForDefault() {
		// Every top-level category, meaning a direct child of the root, is always opened, and
		// deeper branches open only when flagged as user opened.
		final ControlTreeVodel.RootNode root = getDisplayRoot();
		root.apply(new Lambda<ControlNode>() {
			@Override
			public boolean apply(final ControlNode node) {
				if (node.isUserOpened() || node.getParent() == root)
					expand(node);
				return true;
			}
		});

	}

	/**
	 * Chooses how much to open from the number of leaves left after filtering. For example, 12
	 * leaves opens everything, while 50 opens only nodes marked openInSearch or opened by the user
	 * and collapses the rest. With 100 or more leaves it falls back to expandForDefault.
	 */
	public void expandForSearch(int leafCount) {
		if (leafCount < 20)
			expandAll();
		else if (leafCount < 100) {
			ControlTreeVodel.RootNode root = (ControlTreeVodel.RootNode) displaySource.getRoot();
			root.apply(new Lambda<ControlNode>() {
				@Override
				public boolean apply(final ControlNode node) {
					if (node.openInSearch || node.isUserOpened())
						tree.expandPath(new TreePath(node.getPath()));
					else
						tree.collapsePath(new TreePath(node.getPath()));
					return true;
				}
			});
		} else
			expandForDefault();
	}

	/**
	 * A Runnable node runs first, then each listener is told in order. A listener that throws is
	 * reported and ends the loop, so listeners after it miss this node.
	 */
	public void fire(final ControlNode node) {
		if (node instanceof Runnable)
			((Runnable) node).run();
		if (actionListeners != null)
			for (ActionNodeListener listener : actionListeners)
				try {
					listener.onFired(node);
				} catch (Throwable e) {
					ServiceEnv.report(e);
					return;
				}
	}

	/**
	 * Maps the node's style to a text colour; only actionRoot depends on selection, and any
	 * unlisted style gives black.
	 */
	public Color getColor(ControlNode n, boolean selected) {
		switch (n.style) {
		// styles that change color
		case newItem:
			return Colors.input;
		case institutionalProperty:
			return Colors.institutionalPropRef;
		case property:
			return Colors.editorPropRef;
		case propertyRoot:
			return Colors.treePropCat;
		case op:
		case opRoot:
			return Colors.op;
		case institutionalOp:
			return Colors.institutionalOp;
		case actionRoot:
			return selected ? Colors.tableHeader : Colors.treeCat3;
		default:
		}
		return Color.black;
	}

	/**
	 * Root of whatever model the tree currently shows, normally the filtered display model, cast
	 * to the vodel's root type.
	 */
	public ControlTreeVodel.RootNode getDisplayRoot() {
		return (ControlTreeVodel.RootNode) tree.getModel().getRoot();
	}

	public DefaultTreeModel getSource() {
		return vodel.getSource();
	}
	
	/**
	 * True only when the shown root has two or more children, so a single remaining category
	 * counts as no content.
	 */
	public boolean hasContent() {
		return (tree.getModel().getChildCount(getDisplayRoot())>1);
	}


	@Override
	public void onRefresh(VodelRefreshEvent event) {
		// Only DATA refresh events reload the tree; other property names are ignored.
		if (event.propName == VodelRefreshEvent.DATA)
			refreshData();
	}

	/**
	 * The tree is hidden while the model is swapped and reloaded so it does not paint a
	 * half-updated model. The new nodes are searched with the search box's text first, as plain
	 * text matching reads what the search marked on them.
	 */
	public void refreshData() {
		tree.setVisible(false);
		if (searchBox.getSearchingText().length() > 0)
			vodel.updateSearch(searchBox.getSearchingText(), isSortedBasedOnStartsWith(), searchBox.isRegexEnabled());
		displaySource.setActualModel(getSource());
		getSource().reload();
		tree.setVisible(true);
	}

	/**
	 * The path comes from the tree's model, which must be a FilterableTreeModel for the cast. It
	 * is then scrolled to, expanded and selected, and the selection listener shows its tooltip.
	 */
	public void selectNode(ControlNode firstLeaf) {
		TreeNode[] pathToRoot = ((FilterableTreeModel) tree.getModel())
				.getPathToRoot(firstLeaf);
		TreePath path = new TreePath(pathToRoot);
		tree.scrollPathToVisible(path);
		tree.expandPath(path);
		tree.setSelectionPath(path);
	}

	public void setCellRenderer() {
		tree.setCellRenderer(SwingRenderingService.get().cellRenderer);
	}

	/**
	 * Once nothing is selected, the vodel's general tooltip replaces the node description.
	 */
	protected void clearSelection() {
		tree.clearSelection();
		toolTipBox.setText(vodel.getToolTip());
	}
	
	/** collapse branch */
	protected void collapse(ControlNode node) {
		assert (tree != null);
		tree.collapsePath(new TreePath(node.getPath()));
	}

	/** honors user state */
	protected void collapseNonUserOpened() {
		// Collapses everything first, then re-expands only branches flagged as user opened;
		// expanding a path also expands its ancestors.
		TreeUtils.expandAll(tree, false);
		getDisplayRoot().apply(new Lambda<ControlNode>() {
			@Override
			public boolean apply(final ControlNode node) {
				if (node.isUserOpened())
					expand(node);
				return true;
			}
		});
	}

	protected void createToolTips() {
		toolTipBox = new TooltipBox();
	}

	protected void customizeColors() {
		setUI(Colors.propUI.copy());
	}

	protected void displayToolTip(ControlNode n) {
		currentNode = n;
		displayToolTip(SwingRenderingService.get().cellRenderer.getColor(n), n.getLabel(), n.getName(),
				n.getPrettyDescription());
	}

	protected void doKeyPressed(int keyCode, KeyEvent e) {
	}

	/**
	 * override to change the search behavior 
	 */
	protected boolean doSearchCommand(String text) {
		return false;
	}

	/**
	 * A true flag passes true to TreeUtils.expandAll, and false calls its one-argument form. An
	 * ArrayIndexOutOfBoundsException from the expansion is only logged, so the caller carries on.
	 */
	protected final void expand(boolean YIKES) {
		try {
			if (YIKES)
				TreeUtils.expandAll(tree, YIKES);
			else
				TreeUtils.expandAll(tree);
		} catch (final ArrayIndexOutOfBoundsException e) {
			Log.warning(e);
		}
	}

	protected void expand(ControlNode n) {
		tree.expandPath(new TreePath(n.getPath()));
	}

	protected void fill() {
		EyePanel treePanel = new EyePanel(new BorderLayout());
		treePanel.add(searchPanel, BorderLayout.NORTH);
		treePanel.add(treeScroller, BorderLayout.CENTER);
		// The tree panel docks to the west at 300px to 400px, preferring 40% of the width, beside
		// the tooltip box that fillTooltipPanel added.
		add(treePanel, new CC().growX().alignY("bottom").dockWest().width("300px:40%:400px"));
	}

	protected void fillSearchPanel() {
		searchPanel.add(searchBox, new CC().cell(0, 0));
	}

	protected void fillTooltipPanel() {
		if (toolTipBox != null)
		add(toolTipBox, new CC().flowY().width("350px::").growY().gap("5px", "5px",
				"2px", "2px"));

	}

	protected boolean isSortedBasedOnStartsWith() {
		return false;
	}

	protected EyePopupMenu popupMenu(final ControlNode clicked) {
		return contextMenu;
	}

	protected void updateFromModel() {
		String sTitle = "Filter by ";
		// Comparing the leaves left after filtering with all source leaves tells whether a search
		// is active. For example, 3 of 40 gives "Filter by 3 results", 1 gives "1 result", and 40
		// of 40 leaves just "Filter by ".
		int leafCount = TreeUtils.getLeafCount(displaySource);
		int totalLeafCount = TreeUtils.getLeafCount(getSource());
		if (leafCount != totalLeafCount) {
			if (leafCount == 1)
				sTitle += leafCount + " result";
			else
				sTitle += leafCount + " results";
		}
		searchBorder.setTitle(sTitle);
		if (searchPanel.isShowing())
			searchPanel.updateUI();

		// Selection and expansion are reset on every filter change, so the search-specific
		// expansion always starts from the user-opened state.
		tree.clearSelection();
		collapseNonUserOpened();
		if (leafCount < totalLeafCount)
			expandForSearch(leafCount);
		else
			expandForDefault();
	}

	private void createFilter() {
		searchBox = new QuickTreeFilterField(getSource()) {

			@Override
			protected FilterableTreeModel createDisplayTreeModel(TreeModel model) {
				// After every refresh the display model reruns updateFromModel through a
				// LazyAction, but only once the tree exists, because the search box and this model
				// are built before createTree.
				return new FilterableTreeModel(model) {
					@Override
					public void refresh() {
						super.refresh();
						// only do this after tree has been created
						if (tree != null)
							new LazyAction() {
								@Override
								public void run() {
									updateFromModel();
								}
							};

						assert (SwingUtilities.isEventDispatchThread());
					}
				};
			}

			@Override
			protected Filter createFilter() {
				return new QuickFilterField.FieldFilter() {
					/**
					 * filter by inclusion unless regex is enabled or the search text is empty
					 */
					@Override
					public boolean isValueFiltered(Object value) {
						if (isRegexEnabled() || getSearchingText().length() == 0)
							return super.isValueFiltered(value);
						// Plain-text searches use the include flag that vodel.updateSearch set on
						// each ControlNode; values that are not ControlNodes fall back to the
						// field's own matching.
						if (value instanceof ControlNode) {
							return !((ControlNode) value).isIncluded();
						}
						return super.isValueFiltered(value);
					}

					/**
					 * normal searching - unless the issued command handles it
					 */
					@Override
					public void setSearchingText(String searchingText) {
						assert (vodel.getSource() != null);
						// A subclass that treats the text as a command returns true, and then
						// neither the vodel nor the filter sees it.
						if (doSearchCommand(searchingText))
							return;

						assert (displaySource == null
								|| vodel.getSource() == displaySource.getActualModel());
						// HERE WE refresh the vodel source with the current sorting
						vodel.updateSearch(searchingText, isSortedBasedOnStartsWith(),
								searchBox.isRegexEnabled());

						// The vodel must mark included nodes before super starts filtering, since
						// isValueFiltered reads those marks.
						super.setSearchingText(searchingText);
					}
				};
			}
		};
		searchBox.setColumns(18);
		// An initial filter from the vodel is applied with no delay, so the tree opens already
		// filtered.
		if (vodel.filter != null) {
			searchBox.setSearchingDelay(0);
			searchBox.setSearchingText(vodel.filter);
		}
		searchBox.getTextField().addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(final KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					ControlNode root = (ControlNode) displaySource.getRoot();
					// Nothing happens when the filter left the root empty or no leaf is visible.
					if (displaySource.getChildCount(root) > 0) {
						// from the open nodes, select the FIRST visible leaf
						// and fire that
						final ControlNode firstLeaf = getFirstOpenLeaf(root);
						if (firstLeaf != null) {
							selectNode(firstLeaf);
							fire(firstLeaf);
						}
					}
					break;
				}
			}

			@Override
			public void keyReleased(final KeyEvent e) {
				final int code = e.getKeyCode();
				// Down or Tab moves focus from the field into the tree and selects its first row.
				final boolean meta = code == KeyEvent.VK_DOWN || code == KeyEvent.VK_TAB;
				if (meta) {
					tree.addSelectionPath(tree.getAnchorSelectionPath());
					tree.requestFocus();
					tree.setSelectionRow(0);
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
		});
		searchBox.getTextField().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// clicking the search box clears the tree selection
				clearSelection();
			}
		});

		// set the display model
		displaySource = searchBox.getDisplayTreeModel();
		displaySource.setFilterEntireTreeImmediately(true);

		searchBox.setHintText(vodel.searchHint);
		// Categories left with no matching children are hidden as well.
		searchBox.setHideEmptyParentNode(true);
		searchBox.setBackground(Color.white);

		searchPanel = new MigPanel(new LC().insets("0").noVisualPadding()
				.gridGap("0", "0"));
		searchPanel.setFont(Styles.Fonts.sectionLabel);
		searchBorder = new TitledBorder("Filter By");
		searchBorder.setTitleColor(Color.white);
		searchPanel.setBorder(searchBorder);
		fillSearchPanel();
	}

	private void createTree() {
		tree = new JTree(displaySource) {

			@Override
			public JToolTip createToolTip() {
				final JMultiLineToolTip tip = new JMultiLineToolTip(300);
				tip.setBackground(Colors.getBackgroundFor(Colors.editorVarRef));
				return tip;
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				// Hovering over a row selects it, which updates the tooltip box, and the tip text
				// then comes from the view's getToolTipText; empty space gives no tip.
				if (getRowForLocation(e.getX(), e.getY()) == -1)
					return null;
				final TreePath curPath = getPathForLocation(e.getX(), e.getY());
				tree.setSelectionPath(curPath);
				return ControlTreeView.this.getToolTipText();
			}

			@Override
			public void scrollRectToVisible(Rectangle rect) {
				// Only the left edge is requested, so scrolling to a row never shifts sideways to
				// reveal a long label.
				rect.width = 1;
				super.scrollRectToVisible(rect);
			}

			@Override
			protected void paintComponent(Graphics g) {
				// tree model may flicker
				if (vodel.root.getChildCount() > 0) {
					try {
						super.paintComponent(g);
					}
					catch (Throwable panelF) {
						SwingRenderingService.get().silentReport(panelF);
						NavService.get().update();
					}
				}
			}
		};
		tree.setUI(new BasicTreeUI());

		tree.addMouseMotionListener(new MouseMotionAdapter() {
			// Pointer state for hover selection: the last position where a row was selected and
			// the rightmost x reached since then.
			double lastX;
			double maxX;
			double lastY;

			@Override
			public void mouseMoved(MouseEvent e) {
				final TreePath curPath = tree.getPathForLocation(e.getX(), e.getY());
				if (curPath == null || curPath == tree.getSelectionPath())
					return;
				// A fast sideways move keeps the current selection, so the pointer can travel
				// right across other rows. For example, after selecting at (100,50), moving to
				// (150,60) gives diffX 50, which is above 40 and above diffY 10, so the selection
				// stays. Moving back left more than 5px from the rightmost x skips this check. The
				// first move, while lastX is 0, always selects.
				if (lastX != 0) {
					double diffX = e.getX() - lastX;
					double diffY = e.getY() - lastY;
					if (maxX - e.getX() > 5)
						; // reset
					else {
						maxX = Math.max(maxX, e.getX());
						if (diffX > 40 && diffX > diffY)
							return;
					}
				}
				tree.setSelectionPath(curPath);
				lastX = e.getX();
				lastY = e.getY();
				// Reset so the next move starts tracking maxX from its own x.
				maxX = Double.NEGATIVE_INFINITY;
			}
		});
		// Single selection keeps currentNode and the tooltip box tied to one node.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// A non-null tooltip text registers the tree with the tooltip manager, so the
		// getToolTipText override above is consulted.
		tree.setToolTipText("");
		tree.setRootVisible(false);
		tree.setShowsRootHandles(false);

		tree.putClientProperty("JTree.lineStyle", "None");

		tree.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
				final char ch = e.getKeyChar();
				// Characters typed in the tree go to the search field, and focus moves there, so
				// filtering can start from the tree.
				if (ch != 0) {
					// forward typed characters to the search box
					searchBox.getTextField().dispatchEvent(e);
					searchBox.getTextField().requestFocus();
				}
			}
		});
		searchBox.setTree(tree);
		searchBox.getTextField().setRequestFocusEnabled(true);
		setCellRenderer();

		treeScroller = new JScrollPane(tree);
		treeScroller.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		treeScroller.setBorder(null);

		hookupTreeEvents();
	}

	/**
	 * Leaves fire. A category press toggles it and records the new state as user opened, which
	 * collapseNonUserOpened and expandForDefault later honour.
	 */
	private final void fire(TreePath curPath) {
		if (curPath == null)
			return;
		final ControlNode node = (ControlNode) curPath.getLastPathComponent();
		if (node.isLeaf())
			fire(node);
		else // we are clicking on the cat - open it up 
		if (tree.isCollapsed(curPath)) {
			node.setUserOpened(true);
			tree.expandPath(curPath);
		} else {
			node.setUserOpened(false);
			tree.collapsePath(curPath);
		}
	}

	private ControlNode getFirstOpenLeaf(ControlNode n) {
		// Depth-first search in display order over the filtered model, descending only into
		// children whose row is visible, that is, under expanded parents; returns null when no
		// leaf is found.
		final int size = displaySource.getChildCount(n);
		if (size == 0)
			return null;
		for (int i = 0; i < size; i++) {
			ControlNode child = (ControlNode) displaySource.getChild(n, i);
			if (tree.isVisible(new TreePath(child.getPath())))
				if (child.isLeaf())
					return child;
				else {
					ControlNode first = getFirstOpenLeaf(child);
					if (first != null)
						return first;
				}
		}
		return null;
	}

	private void hookupTreeEvents() {
		// selection shows the tooltip
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				// Every selection change hides an open context menu and points it at the node
				// before the tooltip updates.
				ControlNode node = (ControlNode) e.getPath().getLastPathComponent();
				if (contextMenu != null) {
					contextMenu.current = node;
					contextMenu.setVisible(false);
				}
				displayToolTip(node);
			}
		});

		// on click fires (and causes window to change)
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A left press fires at once rather than waiting for a click; other buttons only
				// check for a popup.
				if (SwingUtilities.isLeftMouseButton(e))
					fire(getTreePath(e));
				else
					checkForContextMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The popup check also runs on release, because platforms raise the popup trigger
				// on either press or release.
				checkForContextMenu(e);
			}

			protected TreePath checkForContextMenu(MouseEvent e) {
				final TreePath treePath = getTreePath(e);
				if (treePath == null)
					return null;
				if (e.isPopupTrigger()) {
					final ControlNode n = (ControlNode) treePath.getLastPathComponent();
					final EyePopupMenu menu = popupMenu(n);
					if (menu != null)
						menu.show(tree, e.getX(), e.getY());
					e.consume();
				}
				return treePath;
			}

			// A press outside any row's bounds falls back to the closest row only when that row is
			// a category. This lets clicks beside a category still toggle it, while a leaf is
			// never fired that way.
			protected TreePath getTreePath(MouseEvent e) {
				TreePath p = tree.getPathForLocation(e.getX(), e.getY());
				if (p == null) {
					p = tree.getClosestPathForLocation(e.getX(), e.getY());
					if (p != null) {
						Object last = p.getLastPathComponent();
						if (last instanceof ControlNode
								&& !((ControlNode) last).isLeaf())
							;
						else
							p = null;
					}
				}
				return p;
			}
		});
		// keys this will fire an event 
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				// Shift combinations keep the tree's default handling. Enter or Tab fires the lead
				// row, control plus Up returns to the search field, and other keys go to
				// doKeyPressed for subclasses.
				if (e.isShiftDown())
					return;
				final boolean meta = KeyStrokeUtil.isControlDown(e);
				final int code = e.getKeyCode();
				if (!meta && (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_TAB)) {
					TreePath curPath = tree.getSelectionModel().getLeadSelectionPath();
					fire(curPath);
					e.consume();
				} else if (meta && code == KeyEvent.VK_UP) {
					searchBox.getTextField().requestFocus();
					e.consume();
				} else
					doKeyPressed(code, e);
			}
		});
	}

	public static class ContextMenu extends EyePopupMenu {
		/**
		 * Node the menu applies to, updated on each tree selection.
		 */
		public ControlNode current;
	}

	public interface ActionNodeListener {
		void onFired(final ControlNode action);
	}

}
