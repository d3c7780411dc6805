// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * The side bar of autohidden frames: a vertical strip with one item per frame, in init index
 * order, whose text runs upwards. Pressing an item slides its frame out, or back in if it is out;
 * with rollover on, resting on an item slides it out after the manager's delay.
 */
public class AutoHideContainer extends JComponent {
	private static final int GAP = 4;

	private final DefaultDockingManager manager;
	private final List<Item> items = new ArrayList<>();
	private final CellRendererPane stampPane = new CellRendererPane();
	private final JLabel stamp = new JLabel();
	private int rolloverIndex = -1;
	private final Timer rolloverTimer;
	private final PropertyChangeListener frameListener = e -> {
		if ("tabTitle".equals(e.getPropertyName()) || "frameIcon".equals(e.getPropertyName())) {
			revalidate();
			repaint();
		}
	};

	/** One frame's entry in the side bar. */
	public static class Item {
		private final DockableFrame frame;

		Item(DockableFrame frame) {
			this.frame = frame;
		}

		/** The frame this item slides out. */
		public Component getComponent() {
			return frame;
		}
	}

	/**
	 * This stub only builds a vertical strip on the left with upward text. JIDE's autohide side
	 * bars can also run along the top and bottom edges of the window.
	 */
	AutoHideContainer(DefaultDockingManager manager) {
		this.manager = manager;
		add(stampPane);
		stamp.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
		setBorder(BorderFactory.createEmptyBorder(GAP, 2, GAP, 2));
		rolloverTimer = new Timer(0, e -> {
			if (rolloverIndex >= 0 && manager.getAutohideShowingFrame() == null) {
				manager.showAutohide(items.get(rolloverIndex).frame);
			}
		});
		rolloverTimer.setRepeats(false);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = getSelectedItemIndex(e.getPoint());
				if (index < 0) {
					return;
				}
				DockableFrame frame = items.get(index).frame;
				if (e.isPopupTrigger()) {
					manager.showFrameMenu(frame, AutoHideContainer.this, e.getX(), e.getY());
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					rolloverTimer.stop();
					if (frame.isAutohideShowing()) {
						manager.stopShowingAutohideFrameImmediately();
					} else {
						manager.showAutohide(frame);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int index = getSelectedItemIndex(e.getPoint());
				if (index >= 0 && e.isPopupTrigger()) {
					manager.showFrameMenu(items.get(index).frame, AutoHideContainer.this, e.getX(), e.getY());
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				int index = getSelectedItemIndex(e.getPoint());
				if (index != rolloverIndex) {
					rolloverIndex = index;
					rolloverTimer.stop();
					if (index >= 0 && manager.isSidebarRollover()) {
						rolloverTimer.setInitialDelay(manager.getInitDelay());
						rolloverTimer.start();
					}
					repaint();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				rolloverIndex = -1;
				rolloverTimer.stop();
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** The index of the item at the point, or -1 over empty space. */
	public int getSelectedItemIndex(Point p) {
		Insets in = getInsets();
		int y = in.top;
		for (int i = 0; i < items.size(); i++) {
			int length = itemSize(items.get(i)).width;
			if (p.y >= y && p.y < y + length && p.x >= 0 && p.x < getWidth()) {
				return i;
			}
			y += length + GAP;
		}
		return -1;
	}

	public Item getItemForIndex(int index) {
		return items.get(index);
	}

	boolean contains(DockableFrame frame) {
		return indexOf(frame) >= 0;
	}

	boolean isEmpty() {
		return items.isEmpty();
	}

	void addFrame(DockableFrame frame) {
		int index = items.size();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).frame.getContext().getInitIndex() > frame.getContext().getInitIndex()) {
				index = i;
				break;
			}
		}
		items.add(index, new Item(frame));
		frame.addPropertyChangeListener(frameListener);
		revalidate();
		repaint();
	}

	void removeFrame(DockableFrame frame) {
		int index = indexOf(frame);
		if (index >= 0) {
			items.remove(index);
			frame.removePropertyChangeListener(frameListener);
			rolloverIndex = -1;
			revalidate();
			repaint();
		}
	}

	List<DockableFrame> getFrames() {
		List<DockableFrame> frames = new ArrayList<>();
		for (Item item : items) {
			frames.add(item.frame);
		}
		return frames;
	}

	@Override
	public Dimension getPreferredSize() {
		Insets in = getInsets();
		int thickness = 0;
		int length = 0;
		for (Item item : items) {
			Dimension d = itemSize(item);
			thickness = Math.max(thickness, d.height);
			length += d.width + GAP;
		}
		return new Dimension(thickness + in.left + in.right, length + in.top + in.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getBackground() != null ? getBackground() : UIManager.getColor("Panel.background"));
		g2.fillRect(0, 0, getWidth(), getHeight());
		Insets in = getInsets();
		int y = in.top;
		int thickness = getWidth() - in.left - in.right;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			Dimension d = itemSize(item);
			Color fill = item.frame.isAutohideShowing() ? UIManager.getColor("controlShadow")
					: i == rolloverIndex ? UIManager.getColor("controlHighlight") : UIManager.getColor("control");
			g2.setColor(fill != null ? fill : Color.lightGray);
			g2.fillRoundRect(in.left, y, thickness, d.width, 6, 6);
			g2.setColor(Color.gray);
			g2.drawRoundRect(in.left, y, thickness - 1, d.width - 1, 6, 6);
			// The label is stamped on its side, so its text reads from bottom to top.
			Graphics2D tg = (Graphics2D) g2.create();
			tg.translate(in.left, y + d.width);
			tg.rotate(-Math.PI / 2);
			setStamp(item);
			stampPane.paintComponent(tg, stamp, this, 0, 0, d.width, thickness, true);
			tg.dispose();
			y += d.width + GAP;
		}
		g2.dispose();
	}

	private int indexOf(DockableFrame frame) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).frame == frame) {
				return i;
			}
		}
		return -1;
	}

	/** Size of the item's label lying flat: width is the length along the bar. */
	private Dimension itemSize(Item item) {
		setStamp(item);
		return stamp.getPreferredSize();
	}

	private void setStamp(Item item) {
		String text = item.frame.getTabTitle();
		stamp.setText(text.isEmpty() ? item.frame.getTitle() : text);
		stamp.setIcon(item.frame.getFrameIcon());
		stamp.setFont(getFont() != null ? getFont() : UIManager.getFont("Label.font"));
		stamp.setForeground(getForeground());
	}
}
