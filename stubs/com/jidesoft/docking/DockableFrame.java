// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A panel that a DefaultDockingManager places by its key: as a tab of a FrameContainer when
 * docked, or behind an AutoHideContainer item when autohidden. It holds a content pane, an
 * optional title bar with extra buttons, and its tab's title, icon and background.
 */
public class DockableFrame extends JPanel {
	static final int ACTIVATED = 0;
	static final int SHOWN = 1;
	static final int AUTOHIDE_SHOWING = 2;

	private String key;
	private String title;
	private String tabTitle;
	private Icon frameIcon;
	private Color tabBackground;
	private DockContext context = new DockContext();
	private int autohideWidth;
	private boolean showTitleBar = true;
	private boolean transientFrame;
	private Component defaultFocusComponent;
	private Container contentPane;
	private JComponent titleBar;
	private final List<DockableFrameListener> listeners = new ArrayList<>();
	private final List<Action> buttonActions = new ArrayList<>();

	/** The manager this frame was added to, or null. */
	DefaultDockingManager manager;
	boolean available = true;
	boolean hidden;
	boolean autohide;
	boolean autohideShowing;

	public DockableFrame(String key, Icon icon) {
		super(new BorderLayout());
		this.key = key;
		this.title = key;
		this.frameIcon = icon;
		setName(key);
		contentPane = new JPanel();
		add(contentPane, BorderLayout.CENTER);
		installTitleBar();
		// Clicks on the frame's empty parts stay with it, rather than falling through to whatever lies
		// beneath when it is slid out over the window.
		addMouseListener(new MouseAdapter() {
		});
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				fire(SHOWN);
			}
		});
	}

	public String getKey() {
		return key;
	}

	/** Changes the key, under which the frame's manager then knows it. */
	public void setKey(String key) {
		String old = this.key;
		this.key = key;
		setName(key);
		if (manager != null) {
			manager.rekey(old, this);
		}
	}

	public String getTitle() {
		return title;
	}

	/** Changes the title, which the tab shows while no tab title is set. */
	public void setTitle(String title) {
		String old = tabText();
		this.title = title;
		installTitleBar();
		firePropertyChange("tabTitle", old, tabText());
	}

	/** The text on the frame's tab; the title while no tab title, or an empty one, is set. */
	public String getTabTitle() {
		return tabText();
	}

	public void setTabTitle(String tabTitle) {
		String old = tabText();
		this.tabTitle = tabTitle;
		installTitleBar();
		firePropertyChange("tabTitle", old, tabText());
	}

	public void setTabBackground(Color tabBackground) {
		Color old = this.tabBackground;
		this.tabBackground = tabBackground;
		firePropertyChange("tabBackground", old, tabBackground);
	}

	Color getTabBackground() {
		return tabBackground;
	}

	public void setFrameIcon(Icon frameIcon) {
		Icon old = this.frameIcon;
		this.frameIcon = frameIcon;
		firePropertyChange("frameIcon", old, frameIcon);
	}

	Icon getFrameIcon() {
		return frameIcon;
	}

	public Container getContentPane() {
		return contentPane;
	}

	public void setContentPane(Container contentPane) {
		remove(this.contentPane);
		this.contentPane = contentPane;
		add(contentPane, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public DockContext getContext() {
		return context;
	}

	public void setContext(DockContext context) {
		this.context = context;
	}

	public void setInitIndex(int index) {
		context.setInitIndex(index);
	}

	/** Width of the panel that slides out of the side bar; the context's width when not set. */
	public void setAutohideWidth(int autohideWidth) {
		this.autohideWidth = autohideWidth;
	}

	int getAutohideWidth() {
		if (autohideWidth > 0) {
			return autohideWidth;
		}
		if (context.getAutohideWidth() > 0) {
			return context.getAutohideWidth();
		}
		return getPreferredSize().width;
	}

	public void setShowTitleBar(boolean showTitleBar) {
		this.showTitleBar = showTitleBar;
		installTitleBar();
	}

	// Frames here are never dragged, floated, closed or switched between docked and autohidden
	// by the user, so these switches have nothing to govern.
	public void setAutohidable(boolean autohidable) {
	}

	/**
	 * In JIDE these setters keep flags that decide what the user may do with the frame; this stub
	 * drops the argument.
	 */
	public void setDockable(boolean dockable) {
	}

	public void setAlwaysStayInGroup(boolean alwaysStayInGroup) {
	}

	public void setFloatable(boolean floatable) {
	}

	public void setHidable(boolean hidable) {
	}

	public void setTransient(boolean transientFrame) {
		this.transientFrame = transientFrame;
	}

	public boolean isTransient() {
		return transientFrame;
	}

	/** An unavailable frame is kept by its manager but left out of the layout. */
	public void setAvailable(boolean available) {
		this.available = available;
		if (manager != null) {
			manager.layoutFrames();
		}
	}

	/** True for the frame its manager activated last. */
	public boolean isActive() {
		return manager != null && manager.getActiveFrame() == this;
	}

	/** True while the frame sits in an autohide side bar. */
	public boolean isAutohide() {
		return autohide;
	}

	/** True while the frame is slid out of its side bar. */
	public boolean isAutohideShowing() {
		return autohideShowing;
	}

	/** True while the frame is a tab of a FrameContainer. */
	public boolean isDocked() {
		return getParent() instanceof FrameContainer;
	}

	public Component getDefaultFocusComponent() {
		return defaultFocusComponent;
	}

	public void setDefaultFocusComponent(Component defaultFocusComponent) {
		this.defaultFocusComponent = defaultFocusComponent;
	}

	public void addDockableFrameListener(DockableFrameListener l) {
		listeners.add(l);
	}

	public void removeDockableFrameListener(DockableFrameListener l) {
		listeners.remove(l);
	}

	/** Adds a button for the action to the title bar, showing its small icon and description. */
	public void addAdditionalButtonActions(Action action) {
		buttonActions.add(action);
		installTitleBar();
	}

	/** Takes the frame out of its manager and drops its listeners. */
	public void dispose() {
		if (manager != null && manager.getFrame(key) == this) {
			manager.removeFrame(key);
		}
		listeners.clear();
		buttonActions.clear();
		defaultFocusComponent = null;
	}

	/**
	 * Tells the frame's listeners, then its manager's, of an event. The listeners are copied first
	 * because a listener may remove itself.
	 */
	void fire(int type) {
		List<DockableFrameListener> all = new ArrayList<>(listeners);
		if (manager != null) {
			all.addAll(manager.getDockableFrameListeners());
		}
		DockableFrameEvent e = new DockableFrameEvent(this);
		for (DockableFrameListener l : all) {
			// Only activated, shown and autohide-showing events are fired by this stub; JIDE also
			// reports others, such as a frame being hidden, docked or floated.
			switch (type) {
			case ACTIVATED:
				l.dockableFrameActivated(e);
				break;
			case SHOWN:
				l.dockableFrameShown(e);
				break;
			default:
				l.dockableFrameAutohideShowing(e);
			}
		}
	}

	private String tabText() {
		return tabTitle == null || tabTitle.isEmpty() ? title : tabTitle;
	}

	private void installTitleBar() {
		if (titleBar != null) {
			remove(titleBar);
			titleBar = null;
		}
		if (showTitleBar) {
			Color background = UIManager.getColor("DockableFrame.activeTitleBackground");
			Color foreground = UIManager.getColor("DockableFrame.activeTitleForeground");
			JPanel bar = new JPanel(new BorderLayout());
			bar.setBackground(background != null ? background : UIManager.getColor("activeCaption"));
			bar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
			JLabel label = new JLabel(tabText());
			if (foreground != null) {
				label.setForeground(foreground);
			}
			bar.add(label, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			buttons.setOpaque(false);
			for (Action a : buttonActions) {
				JButton b = new JButton(a);
				b.setHideActionText(true);
				b.setFocusable(false);
				b.setBorderPainted(false);
				b.setContentAreaFilled(false);
				b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				buttons.add(b);
			}
			bar.add(buttons, BorderLayout.EAST);
			titleBar = bar;
			add(bar, BorderLayout.NORTH);
		}
		revalidate();
		repaint();
	}
}
