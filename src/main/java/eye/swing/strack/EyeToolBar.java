/*
 * Lays components out left to right in one MigLayout row, giving each a column index that grows as
 * items are added so that group ends leave a wide gap.
 */
package eye.swing.strack;

import eye.swing.Colors;
import eye.swing.widget.MigPanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * Tool bar laying out its components left to right in a single row.
 *
 */
public final class EyeToolBar extends MigPanel {
	/**
	 * Next column index: add moves it on by 5 and addGroupEnd by 100. For example, items land at
	 * columns 100 and 105, a group end at 110, and the next item at 210.
	 */
	private int x = 100;

	public EyeToolBar(LC lc) {
		super(lc.height("43::"));
		
		setUI(Colors.Page.toolbarUI);
	}
	
	
	@Override
	public Component add(Component comp) {
		if (comp != null) {
			super.add(comp, createCC());
			x += 5;
		}
		
		return comp;
	}

	public void addGroupEnd(JComponent comp) {
		if (comp != null) {
			super.add(comp, createCC().gapAfter(":30:50"));
			x += 100;
		}
	}
	

	public CC createCC() {
		return new CC().cell(x, 0).gapBefore(":15:20");
	}
	
	public void split() {
		// Uses the two-argument add, so x does not move; the pushing empty label takes up the
		// spare width.
		add(new JLabel(), new CC().push());
	}

}
