// Stand-in for com.jidesoft.docking, written from the project's call sites only.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Lays out dockable frames, by key, inside a content container. Docked frames with the same init
 * side share one FrameContainer (tabs); the groups are stacked in a ContainerContainer split,
 * north above the workspace (center, shown only when the workspace is on) above south. Autohidden
 * frames sit in an AutoHideContainer side bar on the west and slide out over the window when
 * chosen. The container factories are called when the first frame needs them, never from the
 * constructor.
 */
public class DefaultDockingManager implements DockingManager {
	/**
	 * The groups stack in this order from the top, west docked frames included; east is not
	 * listed, so an east group is never shown, while JIDE docks frames beside the workspace on
	 * every side.
	 */
	private static final int[] SIDES = { DockContext.DOCK_SIDE_NORTH, DockContext.DOCK_SIDE_WEST,
			DockContext.DOCK_SIDE_CENTER, DockContext.DOCK_SIDE_SOUTH };

	private final RootPaneContainer owner;
	private final Container content;
	private final Map<String, DockableFrame> frames = new LinkedHashMap<>();
	private final Map<Integer, FrameContainer> groups = new HashMap<>();
	private final List<DockableFrameListener> listeners = new ArrayList<>();
	private ContainerContainer split;
	private AutoHideContainer sidebar;
	private DockableFrame activeFrame;
	private DockableFrame autohideFrame;
	private PopupMenuCustomizer popupMenuCustomizer;
	private boolean showWorkspace = true;
	private boolean continuousLayout = true;
	private boolean hideNewlyAddedFrames;
	private boolean sidebarRollover;
	private int initDelay = 500;

	private boolean adding;

	private final ChangeListener selectionListener = e -> {
		FrameContainer group = (FrameContainer) e.getSource();
		DockableFrame f = group.getSelectedFrame();
		if (f != null && isLaidOut(f.getContext().getInitSide())) {
			if (adding) {
				// a frame selected as it is added is activated once its adder has returned
				SwingUtilities.invokeLater(() -> {
					if (group.getSelectedFrame() == f) {
						activate(f);
					}
				});
			} else {
				activate(f);
			}
		}
	};

	/**
	 * @param owner the window whose layered pane holds slid-out frames
	 * @param content where the frames are laid out
	 */
	public DefaultDockingManager(RootPaneContainer owner, Container content) {
		this.owner = owner;
		this.content = content;
		content.setLayout(new BorderLayout());
	}

	public ContainerContainer createContainerContainer() {
		return new ContainerContainer(this);
	}

	public FrameContainer createFrameContainer() {
		return new FrameContainer(this);
	}

	// =====================================================
	// Frames
	// =====================================================

	/** Adds the frame under its key, replacing any frame with that key, and lays it out. */
	public void addFrame(DockableFrame frame) {
		DockableFrame old = frames.get(frame.getKey());
		if (old != null && old != frame) {
			removeFrame(old.getKey());
		}
		frames.put(frame.getKey(), frame);
		frame.manager = this;
		frame.hidden = hideNewlyAddedFrames;
		adding = true;
		try {
			layoutFrames();
		} finally {
			adding = false;
		}
	}

	public void removeFrame(String key) {
		removeFrame(key, false);
	}

	/**
	 * Takes the frame out of the layout and forgets it. No layout state is kept for removed frames,
	 * so discarding it or not comes to the same.
	 */
	public void removeFrame(String key, boolean discard) {
		DockableFrame f = frames.remove(key);
		if (f == null) {
			return;
		}
		if (f == autohideFrame) {
			hideAutohide();
		}
		detach(f);
		f.manager = null;
		if (f == activeFrame) {
			activeFrame = null;
		}
		arrange();
	}

	public void removeAllFrames() {
		for (String key : new ArrayList<>(frames.keySet())) {
			removeFrame(key);
		}
	}

	public DockableFrame getFrame(String key) {
		return frames.get(key);
	}

	/** Keys of every frame, laid out or not, in the order they were added. */
	public List<String> getAllFrames() {
		return new ArrayList<>(frames.keySet());
	}

	public List<String> getAllFrameNames() {
		return new ArrayList<>(frames.keySet());
	}

	/** Keys of the frames in the layout, group by group from the top, then the side bar. */
	public String[] getAllVisibleFrameKeys() {
		List<String> keys = new ArrayList<>();
		for (DockableFrame f : visibleFrames()) {
			keys.add(f.getKey());
		}
		return keys.toArray(new String[0]);
	}

	public String getFirstFrameKey() {
		List<DockableFrame> visible = visibleFrames();
		return visible.isEmpty() ? null : visible.get(0).getKey();
	}

	public String getActiveFrameKey() {
		return activeFrame == null ? null : activeFrame.getKey();
	}

	/** The visible frame after the given one, wrapping round; the first if the key is not visible. */
	public String getNextFrame(String key) {
		return neighbour(key, 1);
	}

	public String getPreviousFrame(String key) {
		return neighbour(key, -1);
	}

	// =====================================================
	// Showing and hiding
	// =====================================================

	/**
	 * Puts a hidden or unavailable frame back into the layout, then selects its tab or slides it
	 * out, and activates it.
	 */
	public void showFrame(String key) {
		show(key);
	}

	private void show(String key) {
		DockableFrame f = frames.get(key);
		if (f == null) {
			return;
		}
		if (f.hidden || !f.available) {
			f.hidden = false;
			f.available = true;
			layoutFrames();
		}
		if (f.isAutohide()) {
			showAutohide(f);
		} else if (f.getParent() instanceof FrameContainer) {
			hideAutohide();
			FrameContainer group = (FrameContainer) f.getParent();
			if (group.getSelectedComponent() == f) {
				activate(f);
			} else {
				group.setSelectedComponent(f);
			}
		}
	}

	/** Shows the frame as showFrame(key) does, then gives it the focus if asked. */
	public void showFrame(String key, boolean focus) {
		show(key);
		DockableFrame f = frames.get(key);
		if (focus && f != null && f.isShowing()) {
			f.requestFocus();
		}
	}

	public void hideFrame(String key) {
		DockableFrame f = frames.get(key);
		if (f != null) {
			f.hidden = true;
			if (f == activeFrame) {
				activeFrame = null;
			}
			layoutFrames();
		}
	}

	public void setFrameAvailable(String key) {
		DockableFrame f = frames.get(key);
		if (f != null) {
			f.setAvailable(true);
		}
	}

	public void setFrameUnavailable(String key) {
		DockableFrame f = frames.get(key);
		if (f != null) {
			f.setAvailable(false);
		}
	}

	public String getAutohideShowingFrame() {
		return autohideFrame == null ? null : autohideFrame.getKey();
	}

	public void stopShowingAutohideFrameImmediately() {
		hideAutohide();
	}

	/** Frames are never floated here, so there are no floating frames to show or hide. */
	public void setFloatingFramesVisible(boolean visible) {
	}

	// =====================================================
	// Lifecycle
	// =====================================================

	/** An inactive manager keeps no frame slid out. */
	public void setActive(boolean active) {
		if (!active) {
			hideAutohide();
		}
	}

	/** Removes every frame and takes the manager's containers out of the content. */
	public void dispose() {
		removeAllFrames();
		if (split != null) {
			content.remove(split);
		}
		if (sidebar != null) {
			content.remove(sidebar);
		}
		split = null;
		sidebar = null;
		groups.clear();
		listeners.clear();
		popupMenuCustomizer = null;
		content.revalidate();
		content.repaint();
	}

	/** No undo history of layout changes is kept. */
	public void discardAllUndoEdits() {
	}

	/** No contexts are kept beyond each frame's own. */
	public void removeExtraContexts() {
	}

	/** Frames are laid out from their contexts as they are added; no saved layout is loaded. */
	public void beginLoadLayoutData() {
	}

	/** Layouts are not saved; every start lays the frames out from their contexts. */
	public void saveLayoutDataAs(String name) {
	}

	/** Brings back hidden frames and lays every frame out again from its context. */
	public void resetToDefault() {
		hideAutohide();
		for (DockableFrame f : frames.values()) {
			f.hidden = false;
			detach(f);
		}
		if (split != null) {
			while (split.getPaneCount() > 0) {
				split.removePane(0);
			}
		}
		layoutFrames();
	}

	public void updateComponentTreeUI() {
		SwingUtilities.updateComponentTreeUI(content);
		for (DockableFrame f : frames.values()) {
			if (!SwingUtilities.isDescendingFrom(f, content)) {
				SwingUtilities.updateComponentTreeUI(f);
			}
		}
		if (sidebar != null && sidebar.getParent() == null) {
			SwingUtilities.updateComponentTreeUI(sidebar);
		}
	}

	// =====================================================
	// Configuration
	// =====================================================

	/** The workspace (center) group is laid out only while this is on. */
	public void setShowWorkspace(boolean showWorkspace) {
		this.showWorkspace = showWorkspace;
		arrange();
	}

	public void setContinuousLayout(boolean continuousLayout) {
		this.continuousLayout = continuousLayout;
		if (split != null) {
			split.setContinuousLayout(continuousLayout);
		}
	}

	/** Frames added while this is on start hidden. */
	public void setHideNewlyAddedFrames(boolean hideNewlyAddedFrames) {
		this.hideNewlyAddedFrames = hideNewlyAddedFrames;
	}

	/** With rollover on, resting on a side bar item slides its frame out after the init delay. */
	public void setSidebarRollover(boolean sidebarRollover) {
		this.sidebarRollover = sidebarRollover;
	}

	/** Milliseconds to rest on a side bar item before its frame slides out. */
	public void setInitDelay(int initDelay) {
		this.initDelay = initDelay;
	}

	// Frames here are never dragged, floated, nested or rearranged by the user, and slide out in
	// one step, so these switches have nothing to govern.
	public void setUseGlassPaneEnabled(boolean enabled) {
	}

	public void setCrossDraggingAllowed(boolean allowed) {
	}

	public void setPreserveStateOnDragging(boolean preserve) {
	}

	public void setSteps(int steps) {
	}

	public void setSideDockAllowed(boolean allowed) {
	}

	public void setAutohidable(boolean autohidable) {
	}

	public void setHideFloatingFramesWhenDeactivate(boolean hide) {
	}

	public void setHideFloatingFramesOnSwitchOutOfApplication(boolean hide) {
	}

	public void setNestedFloatingAllowed(boolean allowed) {
	}

	public void setRearrangable(boolean rearrangable) {
	}

	public void setTabDockAllowed(boolean allowed) {
	}

	public void setInitSplitPriority(int priority) {
	}

	public static void setExclusive(boolean exclusive) {
	}

	/** Fills a frame's tab menu before it is shown. */
	public void setPopupMenuCustomizer(PopupMenuCustomizer popupMenuCustomizer) {
		this.popupMenuCustomizer = popupMenuCustomizer;
	}

	/** Adds a listener told of the events of every frame of this manager. */
	public void addDockableFrameListener(DockableFrameListener l) {
		listeners.add(l);
	}

	// =====================================================
	// Package helpers
	// =====================================================

	List<DockableFrameListener> getDockableFrameListeners() {
		return listeners;
	}

	DockableFrame getActiveFrame() {
		return activeFrame;
	}

	boolean isSidebarRollover() {
		return sidebarRollover;
	}

	int getInitDelay() {
		return initDelay;
	}

	/** Puts every frame where its context, availability and hidden state say. */
	void layoutFrames() {
		for (DockableFrame f : frames.values()) {
			place(f);
		}
		arrange();
	}

	/** Slides an autohidden frame out beside the side bar, over the window, and activates it. */
	void showAutohide(DockableFrame f) {
		if (f == autohideFrame || sidebar == null || !sidebar.contains(f)) {
			return;
		}
		hideAutohide();
		JRootPane root = SwingUtilities.getRootPane(sidebar);
		JLayeredPane layers = root != null ? root.getLayeredPane() : owner.getLayeredPane();
		autohideFrame = f;
		f.autohideShowing = true;
		layers.add(f, JLayeredPane.PALETTE_LAYER);
		placeAutohide();
		sidebar.repaint();
		f.fire(DockableFrame.AUTOHIDE_SHOWING);
		activate(f);
	}

	/** Shows a frame's tab menu, as filled by the customizer, if it holds anything. */
	void showFrameMenu(DockableFrame frame, Component invoker, int x, int y) {
		JPopupMenu popup = new JPopupMenu();
		if (popupMenuCustomizer != null) {
			popupMenuCustomizer.customizePopupMenu(popup, this, frame, false);
		}
		if (popup.getComponentCount() > 0) {
			popup.show(invoker, x, y);
		}
	}

	/**
	 * Files a frame whose key changed under its new key, in the same place of the order; a frame
	 * that had that key is removed, as addFrame would.
	 */
	void rekey(String oldKey, DockableFrame frame) {
		if (frames.get(oldKey) != frame) {
			return;
		}
		DockableFrame clash = frames.get(frame.getKey());
		if (clash != null && clash != frame) {
			removeFrame(frame.getKey());
		}
		Map<String, DockableFrame> copy = new LinkedHashMap<>(frames);
		frames.clear();
		for (Map.Entry<String, DockableFrame> e : copy.entrySet()) {
			frames.put(e.getValue() == frame ? frame.getKey() : e.getKey(), e.getValue());
		}
	}

	// =====================================================
	// Internals
	// =====================================================

	private void activate(DockableFrame f) {
		DockableFrame old = activeFrame;
		activeFrame = f;
		if (old != null && old != f) {
			old.repaint();
		}
		f.repaint();
		f.fire(DockableFrame.ACTIVATED);
	}

	private void place(DockableFrame f) {
		boolean wanted = f.available && !f.hidden;
		// Any init mode but autohide, floating included, is docked in this stub; JIDE floats
		// frames whose init mode is floating.
		boolean autohide = f.getContext().getInitMode() == DockContext.STATE_AUTOHIDE;
		if ((!wanted || !autohide) && sidebar != null && sidebar.contains(f)) {
			if (f == autohideFrame) {
				hideAutohide();
			}
			sidebar.removeFrame(f);
			f.autohide = false;
		}
		FrameContainer target = wanted && !autohide ? group(f.getContext().getInitSide()) : null;
		if (f.getParent() instanceof FrameContainer && f.getParent() != target) {
			f.getParent().remove(f);
		}
		if (target != null && f.getParent() != target) {
			target.addTab(f);
		}
		if (wanted && autohide && !sidebar().contains(f)) {
			sidebar().addFrame(f);
			f.autohide = true;
		}
	}

	private void detach(DockableFrame f) {
		if (f.getParent() instanceof FrameContainer) {
			f.getParent().remove(f);
		}
		if (sidebar != null) {
			sidebar.removeFrame(f);
		}
		f.autohide = false;
	}

	/** Puts the groups that hold frames into the split, and the side bar beside it if it has items. */
	private void arrange() {
		List<FrameContainer> panes = new ArrayList<>();
		for (int side : SIDES) {
			FrameContainer g = groups.get(side);
			if (g != null && g.getTabCount() > 0 && isLaidOut(side)) {
				panes.add(g);
			}
		}
		if (split == null && !panes.isEmpty()) {
			split = createContainerContainer();
			split.setContinuousLayout(continuousLayout);
			content.add(split, BorderLayout.CENTER);
		}
		if (split != null && !samePanes(panes)) {
			while (split.getPaneCount() > 0) {
				split.removePane(0);
			}
			for (FrameContainer g : panes) {
				split.addPane(g);
			}
		}
		if (sidebar != null) {
			if (!sidebar.isEmpty() && sidebar.getParent() != content) {
				// This stub has only the west side bar; JIDE keeps one side bar for each side.
				content.add(sidebar, BorderLayout.WEST);
			} else if (sidebar.isEmpty() && sidebar.getParent() == content) {
				content.remove(sidebar);
			}
		}
		content.revalidate();
		content.repaint();
	}

	/** False for the workspace while it is not shown. */
	private boolean isLaidOut(int side) {
		return side != DockContext.DOCK_SIDE_CENTER || showWorkspace;
	}

	private boolean samePanes(List<FrameContainer> panes) {
		if (split.getPaneCount() != panes.size()) {
			return false;
		}
		for (int i = 0; i < panes.size(); i++) {
			if (split.getPaneAt(i) != panes.get(i)) {
				return false;
			}
		}
		return true;
	}

	private FrameContainer group(int side) {
		FrameContainer g = groups.get(side);
		if (g == null) {
			g = createFrameContainer();
			g.owner = this;
			g.addChangeListener(selectionListener);
			groups.put(side, g);
		}
		return g;
	}

	private AutoHideContainer sidebar() {
		if (sidebar == null) {
			sidebar = new AutoHideContainer(this);
			sidebar.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					placeAutohide();
				}

				@Override
				public void componentMoved(ComponentEvent e) {
					placeAutohide();
				}
			});
		}
		return sidebar;
	}

	private void placeAutohide() {
		if (autohideFrame == null || autohideFrame.getParent() == null) {
			return;
		}
		Container layers = autohideFrame.getParent();
		Point p = SwingUtilities.convertPoint(sidebar, sidebar.getWidth(), 0, layers);
		autohideFrame.setBounds(p.x, p.y, autohideFrame.getAutohideWidth(), sidebar.getHeight());
		autohideFrame.validate();
		layers.repaint();
	}

	private void hideAutohide() {
		if (autohideFrame == null) {
			return;
		}
		DockableFrame f = autohideFrame;
		autohideFrame = null;
		f.autohideShowing = false;
		if (f == activeFrame) {
			activeFrame = null;
		}
		Container parent = f.getParent();
		if (parent != null) {
			Rectangle r = f.getBounds();
			parent.remove(f);
			parent.repaint(r.x, r.y, r.width, r.height);
		}
		if (sidebar != null) {
			sidebar.repaint();
		}
	}

	/** Frames in the layout, group by group in split order, then the side bar's. */
	private List<DockableFrame> visibleFrames() {
		List<DockableFrame> list = new ArrayList<>();
		if (split != null) {
			for (int i = 0; i < split.getPaneCount(); i++) {
				FrameContainer g = (FrameContainer) split.getPaneAt(i);
				for (int t = 0; t < g.getTabCount(); t++) {
					list.add(g.getFrame(t));
				}
			}
		}
		if (sidebar != null) {
			list.addAll(sidebar.getFrames());
		}
		return list;
	}

	private String neighbour(String key, int step) {
		List<DockableFrame> visible = visibleFrames();
		if (visible.isEmpty()) {
			return null;
		}
		int i = visible.indexOf(frames.get(key));
		if (i < 0) {
			return visible.get(0).getKey();
		}
		int n = visible.size();
		return visible.get(((i + step) % n + n) % n).getKey();
	}
}
