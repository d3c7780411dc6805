// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * A group of docked frames shown as tabs; the tab components are the frames themselves, kept in
 * the order of their init index. A frame's tab follows its tab title, icon, background and tool
 * tip as they change.
 */
public class FrameContainer extends JideTabbedPane {
	/** The manager that lays this group out; set by the manager when it adopts the container. */
	DefaultDockingManager owner;
	private boolean inColorProvider;
	private final PropertyChangeListener frameListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			frameChanged(e);
		}
	};

	/** @param manager the manager the group belongs to; may be null */
	public FrameContainer(DockingManager manager) {
		if (manager instanceof DefaultDockingManager) {
			owner = (DefaultDockingManager) manager;
		}
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowMenu(e);
			}
		});
	}

	/** Adds the frame's tab after every tab whose init index is not larger. */
	public void addTab(DockableFrame frame) {
		int index = getTabCount();
		for (int i = 0; i < getTabCount(); i++) {
			if (getFrame(i).getContext().getInitIndex() > frame.getContext().getInitIndex()) {
				index = i;
				break;
			}
		}
		// The tabs make their selected frame visible; the frame goes in hidden so that it does not
		// show for a moment when it is not selected.
		frame.setVisible(false);
		insertTab(frame.getTabTitle(), tabIcon(frame), frame, frame.getToolTipText(), index);
		if (frame.getTabBackground() != null) {
			setBackgroundAt(index, frame.getTabBackground());
		}
		frame.addPropertyChangeListener(frameListener);
	}

	@Override
	public void removeTabAt(int index) {
		Component c = getComponentAt(index);
		super.removeTabAt(index);
		if (c instanceof DockableFrame) {
			c.removePropertyChangeListener(frameListener);
		}
	}

	public DockableFrame getFrame(int index) {
		return (DockableFrame) getComponentAt(index);
	}

	public DockableFrame getSelectedFrame() {
		Component c = getSelectedComponent();
		return c instanceof DockableFrame ? (DockableFrame) c : null;
	}

	/**
	 * The provider is asked for a tab's colours while the tab is painted, and may swap the frame's
	 * icon there; such a swap needs no new paint.
	 */
	@Override
	public void setTabColorProvider(ColorProvider provider) {
		if (provider instanceof GradientColorProvider) {
			super.setTabColorProvider(new GradientGuard((GradientColorProvider) provider));
		} else if (provider != null) {
			super.setTabColorProvider(new Guard(provider));
		} else {
			super.setTabColorProvider(null);
		}
	}

	private void frameChanged(PropertyChangeEvent e) {
		DockableFrame frame = (DockableFrame) e.getSource();
		int index = indexOfComponent(frame);
		if (index < 0) {
			return;
		}
		switch (e.getPropertyName()) {
		case "tabTitle":
			setTitleAt(index, frame.getTabTitle());
			break;
		case "tabBackground":
			setBackgroundAt(index, (Color) e.getNewValue());
			break;
		case "ToolTipText":
			setToolTipTextAt(index, frame.getToolTipText());
			break;
		case "frameIcon":
			Icon old = (Icon) e.getOldValue();
			Icon icon = (Icon) e.getNewValue();
			if (old == null || icon == null) {
				setIconAt(index, tabIcon(frame));
			} else if (old.getIconWidth() != icon.getIconWidth() || old.getIconHeight() != icon.getIconHeight()) {
				revalidate();
				repaint();
			} else if (!inColorProvider) {
				// The tab icon paints the frame's current icon, so only a change made outside
				// painting needs a new paint.
				repaint();
			}
			break;
		default:
		}
	}

	/** An icon that paints whatever icon the frame has now, or null if it has none. */
	private static Icon tabIcon(final DockableFrame frame) {
		if (frame.getFrameIcon() == null) {
			return null;
		}
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Icon icon = frame.getFrameIcon();
				if (icon != null) {
					icon.paintIcon(c, g, x, y);
				}
			}

			@Override
			public int getIconWidth() {
				Icon icon = frame.getFrameIcon();
				return icon == null ? 0 : icon.getIconWidth();
			}

			@Override
			public int getIconHeight() {
				Icon icon = frame.getFrameIcon();
				return icon == null ? 0 : icon.getIconHeight();
			}
		};
	}

	/** Notes when the colour provider is being asked, which happens while tabs are painted. */
	private class Guard implements ColorProvider {
		final ColorProvider provider;

		Guard(ColorProvider provider) {
			this.provider = provider;
		}

		@Override
		public Color getBackgroundAt(int index) {
			boolean was = inColorProvider;
			inColorProvider = true;
			try {
				return provider.getBackgroundAt(index);
			} finally {
				inColorProvider = was;
			}
		}

		@Override
		public Color getForegroundAt(int index) {
			boolean was = inColorProvider;
			inColorProvider = true;
			try {
				return provider.getForegroundAt(index);
			} finally {
				inColorProvider = was;
			}
		}

		@Override
		public float getGradientRatio(int index) {
			return provider.getGradientRatio(index);
		}
	}

	private class GradientGuard extends Guard implements GradientColorProvider {
		GradientGuard(GradientColorProvider provider) {
			super(provider);
		}

		@Override
		public Color getTopBackgroundAt(int index) {
			boolean was = inColorProvider;
			inColorProvider = true;
			try {
				return ((GradientColorProvider) provider).getTopBackgroundAt(index);
			} finally {
				inColorProvider = was;
			}
		}
	}

	private void maybeShowMenu(MouseEvent e) {
		if (e.isPopupTrigger() && owner != null) {
			int index = getTabAtLocation(e.getX(), e.getY());
			if (index >= 0) {
				owner.showFrameMenu(getFrame(index), this, e.getX(), e.getY());
			}
		}
	}
}
