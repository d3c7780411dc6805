/*
 * Shows a custom tree page. After the base view is built, its layout is replaced by a title, which
 * is an icon when the vodel label contains ".png" and text otherwise. Below the title sits either
 * the tree or a description label used when the root has no children. The tree shows the
 * unfiltered source model and is fully expanded by default; there is no tooltip box, the search
 * panel is hidden, and firing a node does nothing.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.CuzTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.swing.widget.DecorativeLabel;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

/**
 * layout for custom ribbon page
 * 
 */
public class CuzTreeView extends ToolTreeView<CuzTreeVodel> {

	/**
	 * Null until the first refresh, so the first call always places either the tree or the empty
	 * label.
	 */
	private Boolean hasContent;
	public JLabel emptyLabel;

	@Override
	public void display() {
		// pick up from the base class
		super.display();

		// Everything the base display added is dropped here; refresh re-adds the tree scroller or
		// the empty label.
		removeAll();
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(2, 2, 2, 2));
		JLabel title = new JLabel();
		if (vodel.getLabel().contains(".png"))
			title.setIcon(ImageUtil.getIcon(vodel.getLabel()));
		else
			title.setText(vodel.getLabel());
		title.setFont(Styles.Fonts.h3);
		title.setHorizontalAlignment(JLabel.CENTER);
		add(title, BorderLayout.NORTH);
		emptyLabel = new DecorativeLabel("<HTML>"
				+ vodel.root.getDescription());
		emptyLabel.setFont(Styles.Fonts.textBlock);
		// The tree shows the source model directly, so the search filter no longer narrows it.
		tree.setModel(getSource());
		refresh();
	}

	@Override
	public void expandForDefault() {
		expandAll();
	}

	/** nodes are not fired here */
	@Override
	public void fire(final ControlNode node) {
	}

	@Override
	public String getToolTipText() {
		TreePath curPath = tree.getSelectionPath();
		if (curPath == null)
			return null;
		ControlNode c = (ControlNode) curPath.getLastPathComponent();
		if (c instanceof ToolTreeVodel.VarNode)
			return c.getDescription();
		// VarNode descriptions are returned as they are; other nodes get an HTML prefix.
		return "<HTML>" + c.getDescription();
	}

	@Override
	public void refresh() {
		getSource().reload();
		boolean hasChanged = (vodel.root.getChildCount() > 0);
		// Children are swapped only when content appears or disappears; for example, going from 0
		// to 3 root children removes the empty label and adds the scroller.
		if (hasContent == null || hasChanged != hasContent) {
			hasContent = hasChanged;
			remove(treeScroller);
			remove(emptyLabel);
			if (hasContent) {
				add(treeScroller);
			} else {
				add(emptyLabel);
			}
		}
		super.refresh();
	}

	@Override
	protected void createToolTips() {
		// cuz tree has no tips
	}

	@Override
	protected void customizeColors() {
		// propagate the shading downward
		tree.setBackground(null);
		// Walks from the tree up to this view, clearing each background, so the view's shading
		// shows through every parent.
		JComponent root = tree;
		while (root != this) {
			root.setBackground(null);
			root.setOpaque(false);
			root = (JComponent) root.getParent();
		}
		setUI(Colors.editorUI.copy());
		treeScroller.setOpaque(false);
		treeScroller.getViewport().setOpaque(false);
		treeScroller.setBackground(Colors.transparent);
	}

	@Override
	protected void fillSearchPanel() {
		searchPanel.setVisible(false);
	}

}
