package eye.swing.common.screen;

import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.util.StringUtil;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.Vodel;
import eye.vodel.common.screen.SectionVodel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * A labelled group of vodels: the label titles the border, and the visible children are laid out
 * in a grid of the section's number of columns, row by row.
 */
public class SectionView extends AbstractView<SectionVodel> {

	@Override
	public void display() {
		// A grid of 0 or less still gives one column.
		setLayout(new MigLayout(new LC().wrapAfter(Math.max(1, vodel.grid)).fillX()));
		Colors.makeTransparent(this);
		if (StringUtil.hasContent(vodel.getLabel())) {
			setBorder(new EyeTitledBorder(vodel.getLabel()));
		}
		for (Vodel child : vodel) {
			// Hidden children get no cell, so they leave no gaps; visibility is checked only when
			// the section is displayed.
			if (child.isVisible()) {
				// Cells are aligned at the top, so children of unequal height line up.
				add(renderChild(child), new CC().growX().alignY("top"));
			}
		}
	}
}
