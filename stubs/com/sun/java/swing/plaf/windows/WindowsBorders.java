// Stand-in for com.sun.java.swing.plaf.windows, written from the project's call sites only.
package com.sun.java.swing.plaf.windows;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

/** Borders of the Windows look and feel, which JDKs for other systems lack. */
public class WindowsBorders {
	private WindowsBorders() {
	}

	/** A one pixel dashed line in a colour. */
	public static class DashedBorder extends LineBorder {
		public DashedBorder(Color color) {
			super(color);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(getLineColor());
			g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 1, 1 }, 0));
			g2.drawRect(x, y, width - 1, height - 1);
			g2.dispose();
		}
	}
}
