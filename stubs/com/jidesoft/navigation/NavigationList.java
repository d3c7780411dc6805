// Stand-in for com.jidesoft.navigation, written from the project's call sites only.
package com.jidesoft.navigation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

/** A list that tracks the row under the mouse and paints a light highlight over it. */
public class NavigationList<E> extends JList<E> {
	private int rolloverRow = -1;

	public NavigationList(ListModel<E> model) {
		super(model);
		MouseAdapter tracker = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				track(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				track(e.getPoint());
			}

			@Override
			public void mousePressed(MouseEvent e) {
				track(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				track(null);
			}
		};
		addMouseListener(tracker);
		addMouseMotionListener(tracker);
	}

	/** The row under the mouse, or -1. */
	public int getNavigationRolloverRow() {
		return rolloverRow;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Rectangle r = rolloverRow >= 0 ? getCellBounds(rolloverRow, rolloverRow) : null;
		if (r != null) {
			Color c = getSelectionBackground();
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 50));
			g.fillRect(r.x, r.y, r.width, r.height);
		}
	}

	private void track(Point p) {
		int row = -1;
		if (p != null) {
			int i = locationToIndex(p);
			Rectangle r = i >= 0 ? getCellBounds(i, i) : null;
			if (r != null && r.contains(p)) {
				row = i;
			}
		}
		if (row != rolloverRow) {
			rolloverRow = row;
			repaint();
		}
	}
}
