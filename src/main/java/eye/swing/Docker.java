/*
 * Builds a Jide docking manager over a panel placed in the centre of a PageView, and places
 * EyeDock frames in the north, south, centre or west of it. The manager's container factories are
 * overridden so that each tab strip first gets editor styling and is restyled for results once a
 * tools, results or portfolio frame joins it. Tab selection changes go through onChangeFrame,
 * which tells S.root about the switch only once the root vodel is rendered and the docker is not
 * being cleared. The docker also shares global state through S: mothball, restore and kill change
 * which Docker S.docker points to. A nested ContainerContainer uses a timer to shrink the first
 * split when the mouse rests on a result frame, and to restore the split when an editor frame
 * returns.
 */
package eye.swing;

import com.jidesoft.docking.ContainerContainer;
import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.FrameContainer;
import com.jidesoft.docking.PopupMenuCustomizer;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideTabbedPane;

import eye.client.service.stock.HelpService;
import eye.service.AuthService;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * Wraps the Jide docking manager that lays out the frames of a page.
 */
public class Docker { 
	
	public static final boolean ENABLE_UNEQUAL_SIZES = true;
	/**
	 * Static, so every Docker shares it; each constructor overwrites it from
	 * SwingRenderingService, and while it is true maybeAdjustTabs returns at once.
	 */
	public static boolean supressAutoAdjust; 
	
	private EyeBorderPanel panel; //where Jide lays out entire component
	public final DefaultDockingManager mgr;
	/**
	 * Always starts with "/" and is joined straight onto the layout key in getPrefKey, with no
	 * separator before the user name.
	 */
	private String perspective = "/"; 

	public AlertPanel alertPanel; 
	/**
	 * Factory that configureTrailing calls to build the component shown at the trailing end of the
	 * first frame's tab strip.
	 */
	public Callable<JComponent> topTrailing;

	public String name;
	public int numResultsDocks;
	/**
	 * westIndex is the init index for the next west frame and grows by 20 with each call to west.
	 */
	int westIndex, eastIndex;
	/**
	 * Set by kill so that isReady turns false and onChangeFrame ignores the tab events that
	 * tearing down the frames may fire.
	 */
	public boolean clearing;
	private HelpBrowser help;
	private HelpBrowser miniHelp;
	/**
	 * Last frame known to be active; set by showFrame and onChangeFrame, and filled from Jide's
	 * active key only while null.
	 */
	public EyeDock current;
	/**
	 * Remembered so that the next dock given to setMousedOver learns which dock the mouse left.
	 */
	private EyeDock mousedOver;
	/**
	 * Reassigned each time Jide asks for a container container, so it holds the latest one built.
	 */
	public ContainerContainer tabPanels; // set later
	 
	
	public Docker(PageView page) {
		this(page, new AlertPanel()); 
	}
	
	/**
	 * The panel must be in the view before the manager is built on it; alert display is started
	 * last, after all manager settings are in place.
	 */
	public Docker(final PageView view, AlertPanel reporter) {
		alertPanel = reporter; 
		name = view.vodel.getLabel();
		panel = new EyeBorderPanel();
		view.add(panel, BorderLayout.CENTER);
		supressAutoAdjust = SwingRenderingService.get().isSupressAutoAdjust();
		
		// Anonymous subclass so that Jide builds this class's own container types and tab strips
		// in place of its defaults.
		mgr = new DefaultDockingManager(S.frame, panel) {
			// This causes Jide to construct different kinds of docking components
			// for all those docking spaces.
			public ContainerContainer createContainerContainer() {
				tabPanels = new EyeContainerContainer(this, view);
				return tabPanels;
			}
			
			public FrameContainer createFrameContainer() {
				final FrameContainer tabbedPane = 
					new FrameContainer(mgr) {
						// Null until the first results-like frame is added, so the results styling
						// is applied at most once per tab strip.
						Boolean resultTab;
						public void addTab(DockableFrame frame) {
							// Matching is case-insensitive on the title, e.g. "Stock Results"
							// lowercases to "stock results", contains "results", and restyles the
							// strip.
							String t = frame.getTitle().toLowerCase();
							if (t.contains("tools") || t.contains("results") || 
									t.contains("portfolio")) {
								if (resultTab != Boolean.TRUE) {
									resultTab = true;
									// Runs before the tab is added, layering results insets,
									// fonts, colours and a second change listener over the editor
									// styling set at creation.
									resultsTab(this); // FrameContainer
								}
							}
							
							super.addTab(frame);
						}
						
						// Clicks on a tab's tooltip would otherwise be lost, so they are moved
						// into the container's coordinates, passed on to it, and the tab under the
						// point is shown.
						public JToolTip createToolTip() {
							final FrameContainer container = this;
							JToolTip tip = super.createToolTip();
							tip.addMouseListener(new MouseListener() {
								
								@Override
								public void mouseReleased(MouseEvent e) {
								}
								
								@Override
								public void mousePressed(MouseEvent e) {
								}
								
								@Override
								public void mouseExited(MouseEvent e) {
								}
								
								@Override
								public void mouseEntered(MouseEvent e) {
								}
								
								@Override
								public void mouseClicked(MouseEvent e2) {
									
									MouseEvent e3 = SwingUtilities.convertMouseEvent(
											(Component)e2.getSource(), e2, (FrameContainer)container);
									
									// The index is read before dispatching and is -1 when the
									// click is not over a tab, in which case no frame is shown.
									int index = ((FrameContainer)container).getTabAtLocation(e3.getX(), e3.getY());
									((FrameContainer)container).dispatchEvent(e3);
									if (index > -1) {
										DockableFrame f = ((FrameContainer)container).getFrame(index);
										S.docker.showFrame((EyeDock)f);
									}
								}
							});
							return tip;
						}
					};
				
				// Every new strip starts with editor styling; addTab may later restyle it for
				// results.
				editorTab(tabbedPane);
				// Forwards each selection change to onChangeFrame, which filters repeats and early
				// events.
				tabbedPane.addChangeListener(new ChangeListener() {

					@Override
					public void stateChanged(ChangeEvent e) {
						// state may change while we are initializing
						if (tabbedPane.getSelectedFrame() instanceof EyeDock) {
							onChangeFrame((EyeDock)tabbedPane.getSelectedFrame()); 
						}
					}
					
				});
				
				return tabbedPane; 
			}
			
			// After Jide shows the frame, an unknown key is reported to the user instead of
			// failing, and a known one goes through onChangeFrame so S.root hears of the switch.
			public void showFrame(String key) {
				super.showFrame(key); 
				EyeDock frame = (EyeDock)mgr.getFrame(key);
				if (frame == null) {
					SwingRenderingService.get().report(key + " does not exist"); 
				} else {
					onChangeFrame(frame);
				}
			}
			
			// Selected tab is drawn white on a dark blue gradient, every other tab black on the
			// control colour.
			private void editorTab(final FrameContainer tabbedPane) {
				tabbedPane.setTabInsets(new Insets(3, 15, 3, 10));
				tabbedPane.setTabResizeMode(2);
				tabbedPane.setTabShape(4);
				tabbedPane.setOpaque(false);
				tabbedPane.setFont(Styles.Fonts.normal);
				
				tabbedPane.setTabColorProvider(new JideTabbedPane.ColorProvider() {
	
					@Override
					public float getGradientRatio(int arg0) {
						return .7f;
					}
	
					@Override
					public Color getForegroundAt(int arg0) {
						if (tabbedPane.getSelectedIndex() == arg0)
							return Color.white;
						else
							return Color.black;
					}
	
					@Override
					public Color getBackgroundAt(int arg0) {
						if (tabbedPane.getSelectedIndex() == arg0) { 
							return Color.decode("#39698a");
						} else { 
							return Colors.controlBody;
						}
					}
				});
				
			}
			
			// Results strips get tighter insets, a separate selected-tab font and their own colour
			// rules.
			private void resultsTab(final FrameContainer tabbedPane) {
				tabbedPane.setTabInsets(new Insets(0, 4, 0, 4));
				tabbedPane.setTabResizeMode(2);
				tabbedPane.setSelectedTabFont(Styles.Fonts.selectedTab);
				tabbedPane.setFont(Styles.Fonts.normal);
				tabbedPane.setTabShape(4);
				tabbedPane.setForeground(Color.black);
				tabbedPane.setOpaque(false);
				// On each selection change, every tab in this strip is reconfigured against the
				// newly selected dock, with the work handed to a LazyAction.
				tabbedPane.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent ce) {
						// The selection is captured now, so the LazyAction configures against the
						// dock selected at the time of this change.
						final EyeDock dock = (EyeDock)tabbedPane.getSelectedFrame();
						new LazyAction() {
							public void run() {
								configureTabs(dock);
							}
						};
					}

					private void configureTabs(EyeDock selDock) {
						// The selected dock is passed to every tab, itself included.
						for (int ii = 0; ii < tabbedPane.getTabCount(); ii++) {
							EyeDock att = (EyeDock)tabbedPane.getComponentAt(ii);
							att.configure(selDock);
						}
					}
				});
				tabbedPane.setTabColorProvider(new JideTabbedPane.ColorProvider() {
					@Override
					public float getGradientRatio(int arg0) {
						return 1;
					}

					@Override
					public Color getForegroundAt(int index) {
						if (tabbedPane.getSelectedIndex() == index) {
							return Color.black; 
						} else { 
							return Colors.offblack; 
						}
					}

					@Override
					public Color getBackgroundAt(int index) {
						// Besides choosing a colour, this resizes the tab's icon each time Jide
						// asks: 24x24 when selected (or no icon if iconUrl is null), 20x20
						// otherwise, keeping any existing icon when iconUrl is null.
						if (tabbedPane.getSelectedIndex() == index) {
							EyeDock f1 = (EyeDock)tabbedPane.getFrame(index);
							if (f1.iconUrl != null)
								f1.setFrameIcon(ImageUtil.getScaledIcon(f1.iconUrl, 24, 24));
							else 
								f1.setFrameIcon(null);
							return Color.white;
						} else { 
							EyeDock f1 = (EyeDock)tabbedPane.getFrame(index);
							if (f1.iconUrl != null) 
								f1.setFrameIcon(ImageUtil.getScaledIcon(f1.iconUrl, 20, 20));
							return Colors.controlBody;
						}
					}
				});
			}
		};
		
		// Only EyeDock frames get their popup menu changed by S.root; any other frame keeps Jide's
		// default menu.
		mgr.setPopupMenuCustomizer(new PopupMenuCustomizer() {
			@Override
			public void customizePopupMenu(JPopupMenu popup, DockingManager manager, DockableFrame dockableFrame, boolean floating) {
			    if(dockableFrame instanceof EyeDock) {
			       EyeDock frame = ((EyeDock)dockableFrame);
			       S.root.customizePopupMenu(popup, frame); 
			    }
			}	
		});
	
		mgr.setInitSplitPriority(1);
		mgr.beginLoadLayoutData();

		mgr.setShowWorkspace(false);
		mgr.setUseGlassPaneEnabled(false);

		mgr.setCrossDraggingAllowed(false);
		mgr.setPreserveStateOnDragging(true);
		mgr.setContinuousLayout(false);
		mgr.setSteps(1);
		mgr.setSideDockAllowed(true);
		mgr.setSidebarRollover(true);
		mgr.setInitDelay(200); 
		
		mgr.setAutohidable(true);
		mgr.setHideFloatingFramesWhenDeactivate(true);
		mgr.setHideNewlyAddedFrames(false);
		mgr.setHideFloatingFramesWhenDeactivate(true); // this makes things go back if the app changes
		mgr.setHideFloatingFramesOnSwitchOutOfApplication(true);
		mgr.setNestedFloatingAllowed(false);
		
		mgr.setRearrangable(true);
		mgr.setTabDockAllowed(true);
		// When an autohide frame slides out, the context menu is reset and any open tip is hidden.
		mgr.addDockableFrameListener(new DockableFrameAdapter() {
			public void dockableFrameAutohideShowing(DockableFrameEvent e2) {
				S.resetContextMenu();
				if (S.tip != null) {
					S.tip.hide();
				}
			}
		});
		
		// Static call, so it sets Jide's exclusive mode for the docking framework as a whole, not
		// just this manager.
		DefaultDockingManager.setExclusive(true);
		
		
		createContentPanel();
		alertPanel.show(this);; 
		
	}
	
	/**
	 * Turns the workspace on, because the constructor hides it until a centre frame exists.
	 */
	public EyeDock center(String ref, String title, JComponent vodelview) {
		mgr.setShowWorkspace(true);
		EyeDock f = createDockableFrame(ref, title, vodelview);
		f.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		f.getContext().setInitSide(DockContext.DOCK_SIDE_CENTER);
		f.getContext().setInitIndex(0);
		dockedFrame(f);
		return f;
	}
	
	public void debug() {
	}
	
	/**
	 * Unknown keys are ignored; a known frame is removed from the manager before it is disposed.
	 */
	public void destroy(String key) {
		EyeDock dock = (EyeDock)mgr.getFrame(key);
		if (dock != null) {
			mgr.removeFrame(key);
			dock.dispose();
		}
	}
	
	/**
	 * Needs an active frame, because getNextFrame reads its key.
	 */
	public void focusOnNext(boolean forward) {
		showFrame(getNextFrame(forward));
	}
	
	/**
	 * Once current is set, Jide's active key is no longer consulted.
	 */
	public EyeDock getActiveFrame() {
		if (current == null)
			current = (EyeDock)mgr.getFrame(mgr.getActiveFrameKey());
		return current; 
	}

	/**
	 * Asks Jide for the frame before or after the active one and looks it up through S.docker,
	 * which is this docker while it is the shown one.
	 */
	public EyeDock getNextFrame(boolean forward) {
		EyeDock f = (EyeDock)getActiveFrame();
		String k = f.getKey(); 
		String next;
		if (forward) 
			next = mgr.getNextFrame(k);
		else 
			next = mgr.getPreviousFrame(k); 
		DockableFrame n = S.docker.mgr.getFrame(next);
		return (EyeDock)n;
	}


	/**
	 * Returns the vodel of the first visible frame, in Jide's key order, that is an EyeDock, is
	 * showing and has a vodel; null if there is none.
	 */
	public Vodel getVodel() {
		String[] keys = mgr.getAllVisibleFrameKeys();
		for (String s : keys) {
			DockableFrame f = mgr.getFrame(s); 
			if (f instanceof EyeDock) {
				EyeDock d = (EyeDock)f;
				if (d.isShowing() && d.vodel != null)
					return d.vodel; 
			}
		}
		return null; 
	}

	public void hideAlert() {
		alertPanel.hideAlert();
	}
	
	public void hideAutohideFrame() {
		mgr.stopShowingAutohideFrameImmediately(); 
	}

	public void hideFrame(String key) {
		mgr.hideFrame(key);
	}
	
	/**
	 * True only while the root view and its vodel exist, the vodel is rendered and kill has not
	 * started.
	 */
	public boolean isReady() {
		return S.root != null && S.root.vodel != null && S.root.vodel.isRendered() && !clearing;
	} 
	
	/**
	 * Casts every visible frame to EyeDock and matches on result type plus on-screen showing.
	 */
	public boolean isShowing(EyeDock.Type type) {
		for (String k : mgr.getAllVisibleFrameKeys()) {
			EyeDock f = (EyeDock)mgr.getFrame(k);
			if (f.getResultType() == type && f.isShowing())
				return true;
		}
		return false;
	}
	
	/**
	 * Does nothing when S.root is null. Setting clearing first stops tab listeners from reacting
	 * while frames are made unavailable and removed.
	 */
	public void kill() {
		if (S.root != null) { 
			Log.config("Killing " + this, "memory");
			clearing = true;
			setFramesAvailable(false);
			mgr.setActive(false);
			mgr.discardAllUndoEdits();
			mgr.removeAllFrames();
			mgr.removeExtraContexts();
			
			if (Vodel.CLEAN_MEMORY) {
				for (String key : mgr.getAllFrames()) {
					EyeDock f = (EyeDock)mgr.getFrame(key);
					f.kill();
				}
			}
			
			// From here on the docker is unusable: the panel, alert panel and help references are
			// dropped, and S.docker no longer points to it.
			SwingRenderingService.get().killWidget(panel); 
			alertPanel.hideAlert();
			mgr.dispose();
			S.refresh();
	
			// lets remove these so nothing is holding onto them
			panel.removeAll();
			panel = null; 
			S.docker = null;
			S.frame.requestFocus(); // prevent control loss
			// Clears the focus owner so no component of the removed layout keeps keyboard focus.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
			alertPanel = null; 
			panel = null;
			topTrailing = null;
			help = null;
			miniHelp = null;
			current = null; 
		}
	}
	
	/**
	 * A frame sits in a FrameContainer inside a ContainerContainer, so its grandparent is checked;
	 * any other parent makes this a no-op.
	 */
	public void maybeAdjustTabs(EyeDock frame) { 
		if (supressAutoAdjust) return; 
		Container com = frame.getParent().getParent();
		if (com instanceof EyeContainerContainer)
			((EyeContainerContainer)com).maybeAdjustTabs(frame);
	}
	
	/**
	 * Hides the layout without disposing it; restore reverses each step and makes this the shown
	 * docker again.
	 */
	public void mothball() {
		panel.setVisible(false);
		mgr.setActive(false);
		mgr.setFloatingFramesVisible(false); 
		S.docker = null; 
	}
	
	/**
	 * A fresh DockContext drops the frame's old position, so it is re-added docked south at index
	 * 1, as south() places frames.
	 */
	public void moveToEnd(EyeDock dock) {
		S.docker.removeFrame(dock, false);
		dock.setContext(new DockContext());
		dock.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		dock.getContext().setInitSide(DockContext.DOCK_SIDE_SOUTH);
		dock.getContext().setInitIndex(1);
		mgr.addFrame(dock);
	}
	
	public EyeDock north(String ref, String title) {
		return north(ref, title, (JComponent)null);
	}
	
	/**
	 * North frames are built with auto false, unlike the other placements.
	 */
	public EyeDock north(String ref, String title, JComponent vodelview) {
		if (vodelview != null) {
			vodelview.setFocusable(false);
		}
		EyeDock frame = createDockableFrame(ref, title, vodelview, false);
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_NORTH);
		frame.getContext().setInitIndex(0); 

		dockedFrame(frame);
		return frame; 
	} 
	
	/**
	 * The frame starts with a placeholder panel and is given the runnable that supplies its
	 * content.
	 */
	public EyeDock north(String ref, String title, Runnable content) {
		EyeDock frame = createDockableFrame(ref, title, null);
		frame.setDelayedContent(content); 
		
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_NORTH);
		frame.getContext().setInitIndex(0); 

		dockedFrame(frame);
		return frame; 
	} 
	
	/**
	 * With assertions enabled, checks that the frame is really gone after removal.
	 */
	public void removeFrame(EyeDock f, boolean discard) {
		mgr.removeFrame(f.getKey(), discard);
		assert mgr.getFrame(f.getKey()) == null;
	}

	/**
	 * Unwraps nested Interupt wrappers, e.g. an Interupt around an Interupt around an IOException,
	 * so the alert shows the IOException.
	 */
	public void report(Throwable e) { 
		while (e instanceof Interupt) {
			e = e.getCause();
		}
		alertPanel.addAlert(e);
	}
	
	/**
	 * The trailing component is set again after the reset, on the container that then holds the
	 * first frame.
	 */
	public void resetToDefault() {
		mgr.resetToDefault();
		configureTrailing();
	}
	
	public void restore() {
		panel.setVisible(true);
		S.docker = this; 
		mgr.setActive(true);
		mgr.setFloatingFramesVisible(true);
	}
	
	public void revalidate() {
		panel.revalidate();
	}
	
	/**
	 * Layout is saved per page type, perspective and user, under the key from getPrefKey.
	 */
	public void save() {
		String k = getPrefKey();
		mgr.saveLayoutDataAs(k);
	}

	public void setFrameAvailable(String key) {
		mgr.setFrameAvailable(key); 
	}
	
	/**
	 * LazyPanel.doNotInit is raised only around each setFrameUnavailable call and lowered straight
	 * after it.
	 */
	public void setFramesAvailable(boolean avail) {
		
		for (String f : mgr.getAllFrameNames()) {
			if (avail) {
				mgr.setFrameAvailable(f);
			} else {
				
				LazyPanel.doNotInit = true; 
				mgr.setFrameUnavailable(f);
				LazyPanel.doNotInit = false; 
			}
		}
	}
	
	public void setFrameUnavailable(String key) { 
		mgr.setFrameUnavailable(key);
	}
	
	/**
	 * Null and repeat calls are ignored; the first real call passes null as the previous dock.
	 */
	public void setMousedOver(EyeDock d) {
		if (mousedOver != d && d != null) {
			d.doMouseEnter(mousedOver); 
			mousedOver = d; 
		}
	}
	
	/**
	 * Adds the leading slash, so "trade" becomes "/trade" in the layout key.
	 */
	public void setPersective(String perspective) { 
		this.perspective = "/" + perspective;
	}
	
	public void setTrailing(Callable<JComponent> trailing) {
		topTrailing = trailing;
		configureTrailing(); 
	}

	public void showFrame(EyeDock frame) {
		showFrame(frame.getKey()); 
	}
	
	/**
	 * With assertions enabled a missing key fails; otherwise it is logged and skipped. current is
	 * set directly here, without onChangeFrame.
	 */
	public void showFrame(String key) {
		DockableFrame frame = mgr.getFrame(key);
		
		assert frame != null : key + " is not currently a frame"; 
		
		if (frame == null) {
			Log.warning("Could not show " + key + " frame");
			return; 
		} 
		mgr.showFrame(key, true);
		if (frame instanceof EyeDock)
			current = ((EyeDock)frame); 
	}
	
	public void showHelp() {
		showHelp(getActiveFrame());
	}
	
	/**
	 * With no frame, an open help browser is shown again. A root term vodel at VAR_ROOT uses the
	 * "Editor" anchor; any other frame uses its key; no frame and no help gives a null anchor.
	 */
	public void showHelp(EyeDock frame) {
		if (frame == null && help != null) {
			help.showPopup();
			return; 
		} 
		
		String anchor = null;
		if (frame != null && frame.vodel instanceof RootTermVodel && 
				((RootTermVodel)frame.vodel).op == Ops.VAR_ROOT)
			anchor = "Editor"; 
		else if (frame != null)
			anchor = frame.getKey(); 
			
		showHelp(anchor);
	}
	
	/**
	 * A null key opens the full help browser, kept in help; any other key opens a popup kept in
	 * miniHelp.
	 */
	public final void showHelp(String key) {
		if (key == null) {
			showUrl(HelpService.get().getHelpUrl(key));
		} else {
			miniHelp = new HelpBrowser(HelpService.get().getHelpUrl(key));
			miniHelp.showPopup();
		}
	}
	
	public final void showUrl(String url) {
		help = new HelpBrowser(url);
		help.showPopup();
	}

	public EyeDock south(String ref, String title) {
		return south(ref, title, (JComponent)null); 
	}
	
	/**
	 * South frames use init index 1, after the north frame at index 0.
	 */
	public EyeDock south(String ref, String title, JComponent vodelview) {
		EyeDock frame = createDockableFrame(ref, title, vodelview);
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_SOUTH);
		frame.getContext().setInitIndex(1);
		dockedFrame(frame); 
		return frame; 
	}
	
	public EyeDock south(String ref, String title, Runnable content) {
		EyeDock frame = createDockableFrame(ref, title, null);
		frame.setDelayedContent(content); 
		
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_SOUTH);
		frame.getContext().setInitIndex(1); 
		dockedFrame(frame); 
		return frame; 
	}
	
	/**
	 * Init index follows westIndex, so the first three west frames get 0, 20 and 40; the frame
	 * starts autohidden on the west side at the given width.
	 */
	public EyeDock west(String ref, String title, JComponent vodelview, int width) {
		EyeDock frame = createDockableFrame(ref, title, vodelview, true);

		frame.setInitIndex(westIndex); 
		westIndex += 20;
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_WEST);
		frame.getContext().setInitMode(DockContext.STATE_AUTOHIDE);
		frame.setAutohideWidth(width);
		frame.getContext().setAutohideWidth(width);
		
		mgr.addFrame(frame); 
		
		frame.setAutohideWidth(width);
		frame.getContext().setAutohideWidth(width);
		
		frame.setAutohidable(true);
		frame.setDockable(false);
		frame.setShowTitleBar(true);
		frame.setAlwaysStayInGroup(true);
		frame.setFloatable(false);
		
		return frame;
	}
	
	/**
	 * Docked frames have no title bar, cannot autohide or float, and stay in their group.
	 */
	protected void dockedFrame(EyeDock frame) {
		frame.setShowTitleBar(false);
		frame.setAlwaysStayInGroup(true);
		frame.setAutohidable(false);
		frame.setFloatable(false); 
		mgr.addFrame(frame);
	}
	
	/**
	 * Any exception, including one from the factory or from looking up the first frame, is shown
	 * through report instead of propagating.
	 */
	private void configureTrailing() {
		if (topTrailing != null) { 
			try {
				
				JComponent trailer = topTrailing.call();
				String key = mgr.getFirstFrameKey(); 
				FrameContainer cont =  (FrameContainer)mgr.getFrame(key).getParent();
				
			    cont.setTabTrailingComponent(trailer);
			} catch (Exception e) {
				report(e); 
			}
		}
	}

	private void createContentPanel() {
		panel.setFocusable(false);
		panel.setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));
	}
	
	private EyeDock createDockableFrame(String key, String title, JComponent vodelview) {
		return createDockableFrame(key, title, vodelview, true);
	}
	
	/**
	 * With no view given, a new record gets an empty panel and an existing one gets a loading-icon
	 * panel; a given view is made non-focusable.
	 */
	private EyeDock createDockableFrame(String key, String title, JComponent vodelview, boolean auto) {
		if (vodelview == null)
			if (Env.getPage().isNewRecord()) {
				vodelview = new EyePanel();
			} else {
				vodelview = new EyePanel(new JLabel(ImageUtil.getIcon("loading.gif")), new BorderLayout()); 
			}
		else
			vodelview.setFocusable(false);
		
		assert key != null; 
		EyeDock frame = new EyeDock(key, title, vodelview, auto);
		return frame; 
	}
	
	/**
	 * E.g. page type "Quote", perspective "/" and user "u1" give "Docker/Quote/u1".
	 */
	private String getPrefKey() { 
		AuthService auth = AuthService.get();
		
		//the docker needs a key which is based on page type and user
		return "Docker/" + Env.getPage().getType() + perspective + auth.getUserName();
	}

	/**
	 * Ignored until isReady; repeated events for the same dock are dropped, and otherwise S.root
	 * sees the old and new dock before current is updated.
	 */
	private void onChangeFrame(EyeDock dock) {
		if (isReady()) {
			// sometimes listeners fire twice when init-ing
			if (current != dock) {
				S.root.onTabSwitch(current, dock);
				current = dock;
				if (dock.getDefaultListener() != null)
					dock.getDefaultListener().dockableFrameActivated(null);
			}
		};
	}

	
	// =====================================================
	// Helpers
	// =====================================================
	
	public static final class EyeContainerContainer extends ContainerContainer {
		/**
		 * Fires every 100 ms while a result frame is being watched.
		 */
		Timer swingTimer;
		/**
		 * Null until the first zoom; "result" after the split is shrunk, "editor" after it is
		 * restored.
		 */
		String mode;
		/**
		 * Divider position saved just before the result zoom, and restored when an editor frame
		 * returns.
		 */
		double editorSplit;
		int start;
		/**
		 * Result frame the timer is watching.
		 */
		EyeDock current; 
		
		public EyeContainerContainer(DockingManager mgr, final PageView vodelView) {
			super(mgr);
			setProportionalLayout(true);
			// Each tick waits while the mouse is outside the frame or in its top 60 pixels, stops
			// if runGrow refuses, and otherwise saves the split, moves the first divider to
			// Sizes.scale(120) and stops.
			swingTimer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (current == null) {
						swingTimer.stop();
						return;					
					}
					Point pos = current.getMousePosition();
					if (pos == null) return;
					if (pos.y < 60) return; // allow for top fixatures
					
				if (current.runGrow != null && !current.runGrow.call()) {
					swingTimer.stop();
					return;
				}

				mode = "result";
				editorSplit = getDividerLocation(0);
				int loc = Sizes.scale(120); 
				setDividerLocation(getDividerAt(0), loc);
				swingTimer.stop();
				}
			});
			// The view is given the timer.
			vodelView.addTimer(swingTimer);
		}
		
		/**
		 * Worked case: with the editor split at 400, resting on a result frame moves it to the
		 * scaled 120, and a later editor frame moves it back to 400. Frames with supressZoom leave
		 * the split alone.
		 */
		public void maybeAdjustTabs(final EyeDock frame) {
			swingTimer.stop();
			if (frame.supressZoom) {
				return; 
			}
			if (frame.type.isResult()) {
				if (mode == "result") {
					return; 
				}
				
				current = frame; 
				swingTimer.start();
			} else {
				if (mode == "editor" || mode == null) 
					return; 
				
				mode = "editor";
				setDividerLocation(0, (int)editorSplit);
			}
		}
	}
}
