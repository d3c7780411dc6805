/*
 * Explorer tree, backed by a NavTreeVodel, that lists saved items by type and group. Selecting a
 * leaf teleports to it through NavService once the current page agrees to be left. Right-clicking
 * a leaf the user owns opens one shared context menu for rename, delete, account move and ranking,
 * while deeper group nodes get a menu built per click by createGroupMenu. The search panel pairs
 * the search box with type toggle buttons, and the chosen toggle drives a filter on the displayed
 * tree model. A Create New panel of four type buttons, built in createToolTips, replaces the
 * tooltip placeholder in fillTooltipPanel.
 */
package eye.swing.stock;

import com.jidesoft.filter.AbstractFilter;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.JSoupUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;

public class NavTreeView extends LoadTreeView<NavTreeVodel> {

	/**
	 * The toggle chosen in the search panel, or null for no type filter; typeFilter reads it on
	 * each filter pass.
	 */
	NavButtonToggle selected;
	private AbstractFilter typeFilter;
	private EyePanel createPanel;

	/**
	 * Navigates to the item the user selects in the tree.
	 */
	public void addLoadTreeEvents() {
		// Only user-made selections navigate. The node is captured, the tree value is cleared with
		// setValue(null, false), and teleportTo runs only if canLeavePage calls back.
		vodel.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent event) {
				if (event.userInput) {
					final LoadTreeVodel.LoadNode value = vodel.getValue();
					vodel.setValue(null, false);

					Env.getPage()
							.canLeavePage(
									() -> NavService.get().teleportTo(value));
				}
			}
		});
	}

	@Override
	public void display() {
		super.display();
		addLoadTreeEvents();

		// One context menu is built here and reused; popupMenu stores the clicked leaf in its
		// current field before returning it, and every item below reads that field.
		contextMenu = new ControlTreeView.ContextMenu();
		contextMenu.setBackground(Color.white);

		new EyeMenuItem("rename", contextMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (contextMenu.current instanceof LoadTreeVodel.LoadNode) {
					final LoadTreeVodel.LoadNode current = (LoadTreeVodel.LoadNode) contextMenu.current;
					final String result = JOptionPane.showInputDialog(
							NavTreeView.this, "What do you want to rename "
									+ current.getName() + " to?", "Rename",
							JOptionPane.QUESTION_MESSAGE);
					// An empty answer ends the action; otherwise the new name is trimmed before
					// NavService renames it.
					if (StringUtil.isEmpty(result))
						return;
					final String value = result.trim();

					NavService.get().rename(current.getName(), value,
							current.createRef());
				}

			}

		};

		new EyeMenuItem("delete", contextMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (contextMenu.current instanceof LoadTreeVodel.LoadNode) {
					final LoadTreeVodel.LoadNode current = (LoadTreeVodel.LoadNode) contextMenu.current;
					String question = "<HTML>Are you sure you want to delete <b>"
							+ current.getName() + "<b>?";
					if (JOptionPane.showConfirmDialog(NavTreeView.this,
							question, "Delete item",
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// Deleting the record that is open goes through the root view's
						// deletePage, which refuses browsing pages and asks for a second
						// confirmation; any other item is removed by NavService.
						if (current.id.equals(Env.getPage().getRecordId())) {
							((HasAccountView) S.root).deletePage();
						} else {
							NavService.get().deleteNode(current);
						}
					}
				}

			}
		};
		new EyeMenuItem("move to different account", contextMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				LoadTreeVodel.LoadNode current = (LoadTreeVodel.LoadNode) contextMenu.current;
				if (current instanceof LoadTreeVodel.LoadNode) {

					final String result = JOptionPane.showInputDialog(
							NavTreeView.this, "What account do you want to move  "
									+ current.getName() + " too?", "Move",
							JOptionPane.QUESTION_MESSAGE);
					if (StringUtil.isEmpty(result))
						return;
					final String value = result.trim();

					// groupMove takes a list, so the single ref is wrapped with ListUtil.create.
					NavService.get().groupMove(value,
							ListUtil.create(current.createRef()));
				}

			}

		};
		// These are rank offsets handed to updateRank: 5 and -5 for top and bottom, 0 for middle,
		// and 1 and -1 for one step.
		EyeMenu moveGroup = new EyeMenu("Grouping");
		addGroup("Top", 5, moveGroup);
		addGroup("Bottom", -5, moveGroup);
		addGroup("Middle", 0, moveGroup);
		addGroup("Up One", 1, moveGroup);
		addGroup("Down One", -1, moveGroup);

		contextMenu.add(moveGroup);

	}

	@Override
	public void expandForDefault() {
		// expand the children and grandchildren of the root
		final Enumeration children = ((TreeNode) tree.getModel().getRoot())
				.children();
		while (children.hasMoreElements()) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) children
					.nextElement();
			tree.expandPath(new TreePath(node.getPath()));
			final Enumeration nested = node.children();
			while (nested.hasMoreElements()) {
				final DefaultMutableTreeNode deepNode = (DefaultMutableTreeNode) nested
						.nextElement();
				tree.expandPath(new TreePath(deepNode.getPath()));
			}
		}

	}

	@Override
	protected void createToolTips() {
		super.createToolTips();
		// The two-by-two grid fills row by row, so watchlist and pick filter form the top row, and
		// macro and trading model the bottom row.
		createPanel = new EyePanel(new GridLayout(2, 2));
		final EyeTitledBorder border = new EyeTitledBorder("Create New");
		border.setTitleColor(Color.white);
		border.setTitleFont(Styles.Fonts.h3);
		createPanel.setBorder(border);
		createPanel.setBackground(Colors.controlBody);
		createPanel.add(buttonBarItem(EyeType.watchlist));
		createPanel.add(buttonBarItem(EyeType.pickFilter));
		createPanel.add(buttonBarItem(EyeType.macro));
		createPanel.add(buttonBarItem(EyeType.tradingModel));

	}

	@Override
	protected void customizeColors() {
		setUI(Colors.explorerUI.copy());
	}

	@Override
	protected void fill() {
		final EyePanel north = new EyePanel(new BorderLayout());

		north.add(searchPanel, BorderLayout.NORTH);
		north.add(treeScroller, BorderLayout.CENTER);
		// The search panel sits above the tree scroller in one panel docked west, at 400 for
		// minimum, preferred and maximum width.
		add(north, new CC().growX().alignY("bottom").dockWest()
				.width("400:400:400"));
	}

	@Override
	protected void fillSearchPanel() {
		// Hides any LoadNode whose type differs from the selected toggle; with no toggle chosen,
		// or for other objects, nothing is hidden. For example, with a watchlist toggle chosen, a
		// trading-model node returns true and is filtered out.
		typeFilter = new AbstractFilter() {

			@Override
			public boolean isValueFiltered(Object object) {
				if (object instanceof LoadTreeVodel.LoadNode && selected != null) {
					return ((LoadTreeVodel.LoadNode) object).getType() != selected.type;
				}
				return false;
			}

		};

		searchBox.getDisplayTreeModel().addFilter(typeFilter);
		// In and mode, a node must pass the type filter together with the search box's own
		// filtering; the whole tree is refiltered at once rather than branch by branch.
		searchBox.getDisplayTreeModel().setAndMode(true);
		searchBox.getDisplayTreeModel().setFilterEntireTreeImmediately(true);
		final EyePanel buttons = NavButtonToggle.createNavButtonToggles(this);
		// The search box takes cell 0 and the toggles cell 1 of the same row.
		searchPanel.add(buttons, new CC().cell(1, 0));

		searchPanel.add(searchBox, new CC().cell(0, 0));
	}

	@Override
	protected void fillTooltipPanel() {
		super.fillTooltipPanel();
		// The placeholder is swapped for the create panel, and doLayout runs because the panel was
		// changed after layout. The panel keeps its own width, so its buttons stay put whatever the
		// width of the tooltip box beneath.
		toolPanel.remove(toolPanelPlaceholder);
		// The fixed pref width and grow(0) keep the create panel's buttons in place whatever the
		// width of the tooltip box below.
		toolPanel.add(createPanel, new CC().dockNorth().alignY("top")
				.gap("10!").grow(0).width("pref!"));
		toolPanel.doLayout();
	}

	@Override
	protected EyePopupMenu popupMenu(final ControlNode current) {
		// Leaves get the shared menu only when the user owns them. Group nodes get a fresh menu
		// only when they sit at least two levels below the root, so the root and its direct
		// children return null.
		if (current.isLeaf()) {
			if (((LoadTreeVodel.LoadNode) current).mine) {
				contextMenu.current = current;
				return contextMenu;
			}
		} else {
			if (current.getParent() != null
					&& current.getParent().getParent() != null) {
				return createGroupMenu(current);
			}
		}
		return null;

	}

	private void addGroup(String name, final int i, EyeMenu moveGroup) {
		new EyeMenuItem(name, moveGroup) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Ranks the leaf currently stored on contextMenu by its type and id, using the
				// offset i fixed when this item was built.
				final HasAccountDataService data = ((HasAccountDataService) Env
						.getDataService());
				final LoadTreeVodel.LoadNode current = (LoadTreeVodel.LoadNode) contextMenu.current;

				data.updateRank(current.getType(), current.id, i);
			}

		};

	}

	private EyeButton buttonBarItem(final EyeType type) {
		final EyeButton b = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				newItem(type);
			}
		};

		// The icon is looked up by the enum constant's name at 30 by 30, and the text comes from
		// label().
		b.setIcon(ImageUtil.getScaledIcon(type.name(), 30, 30));
		b.setText(type.label());
		b.setToolTipText("Create new " + type.label());
		b.setForeground(Color.white);
		b.setHorizontalAlignment(SwingConstants.LEFT);
		b.setButtonStyle(3);
		b.setFont(Styles.Fonts.fieldLabel);
		return b;
	}

	private EyePopupMenu createGroupMenu(final ControlNode target) {
		EyePopupMenu pulldown = new EyePopupMenu();

		// ids gathers a ref for every LoadNode leaf under the group, and emptyOrMine turns true if
		// any of them is owned by the user. Owned groups of macro, pick filter or trading model
		// type get description, delete, rename and move items, and owned groups of other types get
		// an empty menu. Groups with no owned leaf, including empty ones, offer only a copy.
		boolean emptyOrMine = false;
		final ArrayList<EyeRef> ids = new ArrayList();
		for (ControlNode child : target.getLeaves()) {
			if (child instanceof LoadTreeVodel.LoadNode) {
				LoadTreeVodel.LoadNode load = (LoadTreeVodel.LoadNode) child;
				if (load.isMine())
					emptyOrMine = true;
				ids.add(load.createRef());
			}

		}
		if (emptyOrMine) {

			if (target.getType() == EyeType.macro
					|| target.getType() == EyeType.pickFilter
					|| target.getType() == EyeType.tradingModel) {
				// descriptable
				new EyeMenuItem("set description of group", pulldown) {

					@Override
					public void actionPerformed(ActionEvent e) {
						final String result = JOptionPane.showInputDialog(
								NavTreeView.this,
								"Type in Description, uses HTML format",
								"Description", JOptionPane.QUESTION_MESSAGE);
						if (StringUtil.isEmpty(result))
							return;
						// The description is treated as HTML, so JSoupUtil cleans and compresses
						// it before it is sent.
						final String value = JSoupUtil.cleanAndCompress(result
								.trim());

						NavService.get().groupAddDescription(target.getName(),
								value);
					}
				};
				new EyeMenuItem("delete group", pulldown) {

					@Override
					public void actionPerformed(ActionEvent e) {
						final String question = "<HTML>Are you sure you want to delete all members of <b>"
								+ target.getName() + "<b>?";
						if (JOptionPane.showConfirmDialog(NavTreeView.this,
								question, "Delete item",
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							// deleteGroup receives the ids collected when the menu was built, so a
							// leaf added after the right-click is not included.
							NavService.get().deleteGroup(ids);
						}
					}
				};
				new EyeMenuItem("rename group", pulldown) {

					@Override
					public void actionPerformed(ActionEvent e) {
						final String result = JOptionPane.showInputDialog(
								NavTreeView.this, "What do you want to rename "
										+ target.getName() + " too?",
								"Rename", JOptionPane.QUESTION_MESSAGE);
						if (StringUtil.isEmpty(result))
							return;
						final String value = result.trim();

						NavService.get().groupRename(target.getName(), value,
								ids);
					}

				};
				new EyeMenuItem("move to different account", pulldown) {

					@Override
					public void actionPerformed(ActionEvent e) {
						final String result = JOptionPane.showInputDialog(
								NavTreeView.this,
								"What account do you want to move  "
										+ target.getName() + " too?", "Move",
								JOptionPane.QUESTION_MESSAGE);
						if (StringUtil.isEmpty(result))
							return;
						final String value = result.trim();

						NavService.get().groupMove(value, ids);
					}

				};
			}
		} else if (!emptyOrMine) {
			// we can still copy one if we care to
			new EyeMenuItem("copy group", pulldown) {

				@Override
				public void actionPerformed(ActionEvent e) {
					final String question = "<HTML>Are you sure you want to create a copy of all members of <b>"
							+ target.getName() + "<b>?";
					if (JOptionPane.showConfirmDialog(NavTreeView.this,
							question, "Delete item",
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// groupCopy receives every ref collected for the group, owned or not.
						NavService.get().groupCopy(ids);
					}
				}
			};

		}
		return pulldown;
	}

	private void newItem(EyeType type) {
		// Creating an item is a forward navigation to the type itself rather than to an existing
		// ref.
		NavService.get().goForward(type);
	}

}
