package eye.swing.term.widget;

import eye.swing.Styles;

import java.awt.Graphics;

/**
 * Wraps the name button of a variable. Above a body the name sits on a tab in its row; beside the
 * body of a vertically laid out parent (verticalVar) it is a plain label.
 */
public class VarWrapper extends TermWrapper {

	/** the name labels a body of a vertically laid out parent */
	public boolean verticalVar;

	public VarWrapper(VarButton button) {
		super(button);
	}

	@Override
	protected void configureBorder() {
		// Beside a vertical body the tab's border gives way to the plain one.
		if (verticalVar) {
			setBorder(Styles.normalBorder);
		} else {
			super.configureBorder();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The tab background is painted only above a body, never beside a vertical one.
		if (!verticalVar) {
			super.paintComponent(g);
		}
	}
}
