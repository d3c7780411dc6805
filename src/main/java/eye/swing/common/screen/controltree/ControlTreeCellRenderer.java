/*
 * Draws each ControlNode row of the control tree as a styled label. The tree-facing
 * customizeStyledLabel first stores the row's selection and depth in fields. It then sets an
 * expand chevron on branches and the font, and calls the node-facing overload, which picks the
 * icon, text and colour from node.style. The icon helpers, getColor and customizeFont all read
 * those fields, so they only give correct results inside that call sequence. Selected rows use the
 * larger icon variants, and every icon is scaled once when the renderer is built.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.tree.StyledTreeCellRenderer;

import eye.swing.Colors;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.ExceptionUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingConstants;

public class ControlTreeCellRenderer  extends StyledTreeCellRenderer {
	
	private final StyleRange title;
	private final StyleRange selectedStyle;
	private final StyleRange unselected;
	
	/**
	 * Not final, unlike the other icons, because setActionIcon can replace them after
	 * construction.
	 */
	private ImageIcon action;
	private ImageIcon actionBigIcon;
	private final ImageIcon plus;
	private final ImageIcon minus;
	private final ImageIcon plusBigIcon;
	private final ImageIcon minusBigIcon;
	private final ImageIcon watchlist;
	private final ImageIcon tradingModel;
	private final ImageIcon stockPick;
	private final ImageIcon pickFilter;
	private final ImageIcon watchlistBig;
	private final ImageIcon tradingModelBig;
	private final ImageIcon stockPickBig;
	private final ImageIcon pickFilterBig;
	private final ImageIcon macro;
	private final ImageIcon macroBig;
	private final ImageIcon course;
	private final ImageIcon courseBig;
	private final ImageIcon plusLittle;
	private final ImageIcon minusLittle;
	
	/**
	 * Per-row state, overwritten at the start of every tree-driven render call.
	 */
	private boolean isSelected;
	protected boolean isFirstLevel;
	protected boolean isSecondLevel;
	
	{
		
		// The right chevron marks a collapsed branch and the down chevron an expanded one; each is
		// scaled at three sizes for deeper, first-level and selected rows.
		String  chevronDown = "lib/images/icons8-chevron-down-24.png";
		String  chevronRight= "lib/images/icons8-chevron-right-24.png";
		
		selectedStyle = new StyleRange(Font.BOLD);
		unselected = new StyleRange(Font.PLAIN);
		title = new StyleRange(Colors.decorative);
		setActionIcon("lib/images/star210.png");
		plus = ImageUtil.getScaledIcon(chevronRight, 14, 13);
		minus = ImageUtil.getScaledIcon(chevronDown, 13, 13);		
		plusLittle = ImageUtil.getScaledIcon(chevronRight, 10, 10);
		minusLittle = ImageUtil.getScaledIcon(chevronDown, 10, 10);	
		
		plusBigIcon = ImageUtil.getScaledIcon(chevronRight, 18, 18);
		minusBigIcon = ImageUtil.getScaledIcon(chevronDown, 18, 18);
		watchlist = ImageUtil.getScaledIcon("lib/images/watchlist.png", 20, 20);
		tradingModel = ImageUtil.getScaledIcon("lib/images/tradingModel.png", 20, 20);
		pickFilter = ImageUtil.getScaledIcon("lib/images/pickFilter.png", 20, 20);
		stockPick = ImageUtil.getScaledIcon("lib/images/stockPick.png", 20, 20);
		macro = ImageUtil.getScaledIcon("lib/images/macro.png", 20, 20);
		watchlistBig = ImageUtil.getScaledIcon("lib/images/watchlist.png", 24, 24);
		tradingModelBig = ImageUtil.getScaledIcon("lib/images/tradingModel.png", 24, 24);
		pickFilterBig = ImageUtil.getScaledIcon("lib/images/pickFilter.png", 24, 24);
		stockPickBig = ImageUtil.getScaledIcon("lib/images/stockPick.png", 24, 24);
		macroBig = ImageUtil.getScaledIcon("lib/images/macro.png", 24, 24);
		courseBig = ImageUtil.getScaledIcon("lib/images/course.png", 24, 24);
		course = ImageUtil.getScaledIcon("lib/images/course.png", 20, 20);

		setVerticalTextPosition(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
		
		// Selection is shown through text colour and bold style rather than a filled background.
		setBackgroundSelectionColor(Colors.transparent);
		setTextSelectionColor(Colors.Tree.selection);

		setFont(Styles.Fonts.treeItem);
		{
			Dimension dim = new Dimension();
			// Fixed row size: the configured node width plus 50 pixels, by the configured node
			// height.
			dim.width = Sizes.CONTROL_TREE_NODE_WIDTH+50;
			dim.height = Sizes.CONTROL_TREE_NODE_HEIGHT;
			setPreferredSize(dim);
		}
		setOpaque(false);
	}


	/**
	 * Sets the node name, then an icon chosen by style. This replaces any chevron set earlier,
	 * except on actionRoot and Root rows, which keep it, and var rows, which get no icon. Any
	 * style not listed throws via ExceptionUtil.throwUnsupported.
	 */
	public void customizeStyledLabel(StyledLabel label, ControlNode node, boolean expanded) {
		label.setText(node.getName());

		switch (node.style) {
			case action:
				setIcon(action, actionBigIcon);
				break;
			case watchlist:
				setIcon(watchlist, watchlistBig);
				break;
			case tradingModel:
				setIcon(tradingModel, tradingModelBig);
				break;
			case stockPick:
				setIcon(stockPick, stockPickBig);
				break;
			case pickFilter:
				setIcon(pickFilter, pickFilterBig);
				break;
			case macro:
				
				setIcon(macro, macroBig);
				break;
			case course:
			// Course and homework rows have no break, so they also run the actionRoot branch and
			// can get its collapsed label.
			case homework:
				setIcon(course, courseBig);
			case actionRoot:
				// A typed branch that is collapsed, or any typed first-level branch, shows a
				// summary label built once and cached on the node. A name "Tech" with short label
				// "Model" becomes "Tech Models", while a name already containing "Model" is used
				// unchanged.
				if (node.getType() != null && !node.isLeaf() && 
					(node.isFirstLevel() || !expanded)) {
					
					if (node.closedContent == null) {
						if (node.getName().contains(node.getType().shortLabel()))
							node.closedContent=node.getName();
						else 
							node.closedContent=node.getName()+ " " + 
								node.getType().shortLabel()+"s";
					}
					label.setText(node.closedContent);
					
				}
					
				break;
			case var:
				setIcon(null,null); // value in a data tree
				break;
			case Root:
				break;
			default:
				throw ExceptionUtil.throwUnsupported(node.style);
		}

		// This per-row hyperlink colour overrides the selection colour set when the renderer was
		// built.
		setTextNonSelectionColor(getColor(node));
		setTextSelectionColor(Colors.hyperlink);
	}


	/**
	 * Only actionRoot rows vary, by the depth flags of the current render: category colours 1, 2
	 * and 3 for first, second and deeper levels; everything else is black.
	 */
	public Color getColor(ControlNode node) {
		switch (node.style) {
		case actionRoot:
			if (this.isFirstLevel)
				return Colors.treeCat1;
			else if (this.isSecondLevel)
				return Colors.treeCat2; 
			else return Colors.treeCat3;
		default:
			return Color.black;
		}
	}
	

	public void setActionIcon(String path) {
		action = ImageUtil.getScaledIcon(path, 12, 12);
		actionBigIcon = ImageUtil.getScaledIcon(path, 16, 16);
	}


	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean isSelected, 
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The icon is cleared first because the renderer component is reused, so a leaf would
		// otherwise keep the previous row's icon.
		this.isSelected = isSelected;
		setIcon(null);
		ControlNode node = (ControlNode) value;
		this.isFirstLevel = node.isFirstLevel();
		this.isSecondLevel = node.isSecondLevel();
		// Branches get the title colour range and a chevron: down when expanded, right when
		// collapsed.
		if (!leaf) {
			addStyleRange(title);
			if (expanded) {
				setIcon(minus, minusBigIcon, minusLittle);
			} else {
				setIcon(plus, plusBigIcon, plusLittle);
			}
			setBorder(null);
		}

		customizeFont(isSelected, node);

        customizeStyledLabel(this, node, expanded);
        
        
		// Bold or plain weight is added last, after the title range.
		if (isSelected) {
			addStyleRange(selectedStyle);
		} else {
			addStyleRange(unselected);
		}

	}


	/**
	 * Selected rows always use the selected font. Otherwise, root styles other than propertyRoot
	 * get a category font by depth. Every other row uses the plain item font, including a row with
	 * no style when assertions are disabled.
	 */
	private void customizeFont(boolean isSelected, ControlNode node) {
		if (isSelected) {
			setFont(Styles.Fonts.selectedTreeItem);
		} else {
			assert node.style != null : "Why does "+node+" not have a style?";
			if (node.style == null) {
				setFont(Styles.Fonts.treeItem);
				return;
			}
			if (node.style == ControlTreeVodel.Style.propertyRoot) {
				setFont(Styles.Fonts.treeItem);
			} else if (node.style.isRoot()) {
				if (isFirstLevel) {
					setFont(Styles.Fonts.treeCat1);
				} else if (isSecondLevel) {
					setFont(Styles.Fonts.treeCat2);
				} else {
					setFont(Styles.Fonts.treeCat3);
				}
			} else 	{
				setFont(Styles.Fonts.treeItem);
			}
		}
	}


	/**
	 * Despite the parameter names, this serves every style icon: the big variant for a selected
	 * row, the normal one otherwise.
	 */
	private void setIcon(ImageIcon plus, ImageIcon plusBigIcon2) {
		if (this.isSelected) {
			setIcon(plusBigIcon2);
		} else {
			setIcon(plus);
		}
	}


	/**
	 * Adds depth to the choice. A selected chevron is 18 pixels, an unselected first-level one 13
	 * or 14, and a deeper one 10.
	 */
	private void setIcon(ImageIcon plus, ImageIcon plusBigIcon2, ImageIcon plusTinyIcon) {
		if (this.isSelected) {
			setIcon(plusBigIcon2);
		} else if (this.isFirstLevel) {
			setIcon(plus);
		} else {
			setIcon(plusTinyIcon);
		}
	}
	
}
