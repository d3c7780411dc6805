package eye.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Panel look that fills an opaque panel with a vertical gradient from the top color to the bottom
 * color. The gradient follows the height of the panel last painted, so a panel should have its
 * own copy, except where one shared UI paints panels of one height.
 */
public class GradientPanelUI extends BasicPanelUI {

	private final Color top;
	private final Color bottom;
	/**
	 * -1 so the first setHeight always builds a paint.
	 */
	private int height = -1;
	/** the paint for the current height */
	public GradientPaint gradient;

	public GradientPanelUI(Color top, Color bottom) {
		this.top = top;
		this.bottom = bottom;
		setHeight(1);
	}

	/** a fresh UI with the same colors, for one more panel */
	public GradientPanelUI copy() {
		return new GradientPanelUI(top, bottom);
	}

	public Color getBottomColor() {
		return bottom;
	}

	public Color getTopColor() {
		return top;
	}

	/** stretches the gradient over the given height */
	public void setHeight(int height) {
		if (height != this.height) {
			this.height = height;
			// At least 1 keeps the gradient's two points apart; a height of 0 gives the same paint
			// as 1.
			gradient = new GradientPaint(0, 0, top, 0, Math.max(1, height), bottom);
		}
	}

	@Override
	public void update(Graphics g, JComponent c) {
		if (c.isOpaque()) {
			// The paint is rebuilt only when this panel's height differs from the last one
			// painted.
			setHeight(c.getHeight());
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(gradient);
			g2.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
		paint(g, c);
	}
}
