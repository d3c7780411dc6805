package eye.swing;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.charactoristic.Returnable;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * these exist for the whole session for a given page.
 * 
 * they are referenced and indexed by key (based off the num of the corresponding model), which used to be a string-like the name, but the name
 * can change. assume the key is immutable, or well... we ignore that it can be different. a similar situation exists for the vodel widget
 * loading. that has a problem with memory leaks because models are reused and then have a view assigned so the view is not gc'd. the vodel should
 * only have a view for the time its showing.
 * 
 * An important note: a vodel has the same life span of the dock's
 * 
 */
public class EyeDock extends DockableFrame {

	public Callable<JComponent> screenshot;
	public Callable<JComponent> defaultFocus;
	private EyePanel wrapper;
	public JScrollPane pane;
	public String iconUrl;
	private JComponent target;
	public Vodel vodel;
	/** a delayed load can happen for 2 reasons: we are just not showing the tab, or we are collapsed from a "pin" */
	private Runnable delayedContent;
	public boolean supressZoom;
	private DockableFrameListener defaultListener;
	public boolean includedInExport = true;
	/**
	 * when the widget loads, we have to remember what we gave in case we change our number
	 */
	public Object view;
	public boolean dirty;
	public Type type;
	String fullTitle;
	public boolean delayRender = true;
	Color shortColor;
	private String helpText;

	/** return true if we can grow left. might be null */
	public Returnable<Boolean> runGrow;

	/**
	 * Requires S.docker to exist, since configureTitle counts result docks on it. The first
	 * setContentPane puts the scroll pane in place; the second passes the caller's component
	 * through the lazy path, so with delayRender it is only stored in target until the dock is
	 * shown.
	 */
	protected EyeDock(String title, String iconUrl, JComponent component, boolean delayRender) {
		super(title, getIcon(iconUrl));

		configureTitle(title);
		this.iconUrl = iconUrl;

		getContentPane().setLayout(new BorderLayout());

		this.delayRender = delayRender;

		setHidable(false);
		wrapper = new EyePanel(new BorderLayout());
		wrapper.setName(title);

		pane = new JScrollPane(wrapper);

		// We don't want the scroll pane to get keyboard focus.
		pane.setFocusable(false);
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setOpaque(true);
		pane.getVerticalScrollBar().setUnitIncrement(14);
		setCursor(null);

		super.setContentPane(pane);

		Action a = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				S.docker.showHelp(EyeDock.this);
			}

			public String toString() {
				return "My Action";
			}
		};

		a.putValue("icon", Styles.Images.info);

		a.putValue(Action.SMALL_ICON, Styles.Images.info);

		a.putValue(Action.SHORT_DESCRIPTION, "Help");

		addAdditionalButtonActions(a);

		setContentPane(component);

		setFocusable(false);

	}

	/** TODO there might be more efficient ways to do this */
	public static EyeDock getDockFor(Component comp) {
		// Returns null when no EyeDock lies above comp, and also when comp itself has no parent,
		// even if it is an EyeDock. A null comp is not accepted.
		while (true) {
			if (comp.getParent() == null)
				return null;
			if (comp instanceof EyeDock) {
				return (EyeDock) comp;
			}
			comp = comp.getParent();
		}
	}

	private static ImageIcon getIcon(String iconUrl) {
		if (iconUrl != null) {
			// The icon is scaled to 20 by 20 pixels so every tab icon has the same size.
			return ImageUtil.getScaledIcon(iconUrl, 20, 20);
		}
		return null;
	}

	public final void callScreenshot() {
		String url = StringUtil.javaNormalForm(getKey());
		File file = SwingRenderingService.get().createScreenshotFileFor(url);
		callScreenshot(file);
	}

	/**
	 * full job of calling the screenshot in the different ways. probably should pull into render
	 */
	public void callScreenshot(File file) {
		JComponent target = getScreenshotComponent();
		SwingRenderingService.get().screenshot(file, target);
	}

	public void configure(EyeDock master) {
		// A Positions dock whose content is still lazy keeps its full title when its master is a
		// Backtest, whatever the number of result docks. The master must not be null on this path.
		if (getKey().equals("Positions") && (target instanceof LazyPanel || delayRender)) {
			if (master.type == Type.Backtest) {
				useFullTitle(true);
				return;
			}

		}
		// With more than six result docks, only docks of the master's type keep full titles and
		// the rest shrink to colored tabs. With six or fewer, every dock shows its full title.
		if (S.docker.numResultsDocks > 6) {
			useFullTitle(master == null || master.type == type);
		} else {
			useFullTitle(true);
		}
	}

	public void configureTitle(String title) {
		String positionsColor = "#58911C";
		// Each branch that marks a result type also adds one to S.docker.numResultsDocks. Nothing
		// here subtracts from it, so kill leaves the count unchanged.
		if (title.startsWith("Results ")) {
			title = emitTitle(title, "Results ", Colors.scoredOnColor, "Results");
			type = Type.Results;
			S.docker.numResultsDocks++;
		} else if (title.equals("Results")) {
			title = "<HTML> <font color=" + Colors.scoredOnColor + ">Results";
			type = Type.Results;
			shortColor = ColorUtil.setAlpha(Color.decode(Colors.scoredOnColor), 30);
			S.docker.numResultsDocks++;
		}

		else if (title.startsWith("Backtest ")) {
			title = emitTitle(title, "Backtest ", Colors.filteredOnColor, "Backtest");
			type = Type.Backtest;
			S.docker.numResultsDocks++;
		}

		else if (title.startsWith("Backtest")) {
			title = "<HTML> " + Styles.Fonts.s3("Backtest", Colors.filteredOnColor);
			type = Type.Backtest;
			shortColor = ColorUtil.setAlpha(Color.decode(Colors.filteredOnColor), 30);
			S.docker.numResultsDocks++;
		}

		else if (title.equals("Positions")) {
			title = "<HTML>" + Styles.Fonts.s2("Positions", positionsColor);
			shortColor = ColorUtil.setAlpha(Color.decode(positionsColor), 30);

			type = Type.Positions;
			S.docker.numResultsDocks++;
		}

		else if (title.startsWith("Positions")) {
			title = emitTitle(title, "Positions ", positionsColor, "Positions");
			type = Type.Positions;
			shortColor = ColorUtil.setAlpha(Color.decode(positionsColor), 30);

			S.docker.numResultsDocks++;

		}

		else if (!title.equals("Explorer") && !title.equals("Messages")) {
			type = Type.Editor;
		}
		fullTitle = title;
		assert StringUtil.hasContent(fullTitle);
		// A failure while setting the tab title is reported rather than thrown, so the dock is
		// still built.
		try {
			super.setTabTitle(title);
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
		}

	}

	public void doMouseEnter(EyeDock previous) {
		S.docker.maybeAdjustTabs(this);
	}

	/** move the focus to the starting point of this dock */
	public void focusOnDefault() {
		Log.config(
				"Eye Dock " + this + " Focus gained with default focus: " + this.getDefaultFocusComponent() + " is allow focus:"
						+ S.isAllowFocus(), "focus");
		if (S.isAllowFocus()) {
			if (defaultFocus != null) {
				try {
					JComponent c = defaultFocus.call();
					if (c != null) {

						c.requestFocus();
					}
				} catch (Exception e) {
					// A failure in the focus callback is wrapped and rethrown to the caller.
					throw ExceptionUtil.wrap(e);
				}
			} else {
				if (getDefaultFocusComponent() instanceof JComponent) {
					((JComponent) getDefaultFocusComponent()).requestFocus();
				}
			}
		}
	}

	public JComponent getContent() {
		// Returns null after kill, since kill nulls wrapper, and also before delayed content is
		// loaded.
		if (wrapper == null || wrapper.getComponentCount() == 0) {
			return null;
		} else {
			return (JComponent) wrapper.getComponent(0);
		}
	}

	public DockableFrameListener getDefaultListener() {
		return defaultListener;
	}

	/**
	 * return a runnable that may have to be run later.
	 * 
	 * we try to determine when we show the tab. shown and activated can come in odd sequences and not all actions happen. we try ot show it when
	 * we select it. if not, on a file save. its unlikely to never select a dock at all. we only delay wth fairly expensive stuff
	 */
	public Runnable getDelayedContent() {
		return delayedContent;
	}

	public Type getResultType() {
		// A Positions dock counts as a Backtest result.
		if (Type.Positions.equals(type)) {
			return Type.Backtest;
		}
		return type;
	}

	@Override
	public String getToolTipText() {
		return super.getToolTipText();
	}

	public void goTo(KeyEvent e) {
		EyeDock next;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			next = S.docker.getNextFrame(false);
			break;
		case KeyEvent.VK_RIGHT:
			next = S.docker.getNextFrame(true);
			break;
		case KeyEvent.VK_TAB:
			next = S.docker.getNextFrame(!e.isShiftDown());
			break;
		default:
			return;
		}

		// next is assumed non-null. Only docks holding a TermVodel are shown by keyboard
		// navigation.
		if (next.vodel instanceof TermVodel) {
			S.docker.showFrame(next);
		}

	}

	public void init() {
		assert isReady() : "Associated docker for " + this + " should be ready";
		// Delayed content runs first. If it did not fill wrapper, the stored target is added
		// instead. delayRender is cleared before each step, so the setContentPane call below adds
		// target directly and does not register another listener.
		if (delayRender) {

			if (getDelayedContent() != null) {
				delayRender = false;
				getDelayedContent().run();
			}
			if (wrapper.getComponentCount() == 0) {
				if (target != null) {
					delayRender = false;
					setContentPane(target);
				}
			}

		}
	}

	/**
	 * we don't render if its not a current dock. in the midst of a page change, this isn't really known... because we know the first dock for a
	 * page could come in before the page is the current page. when this happens, we are dor. so I need the page that owns the doc to be current
	 * also? and then it should not be dirty and then not already being rendered and not already zoomed
	 */
	public boolean isReady() {
		PageVodel page = Env.getPage();
		// Before the docker is ready, only docks listed among the current page's initial docks may
		// render.
		return S.docker.isReady() || page != null && page.getInitialDocks().contains(getKey());
	}

	public void kill() {
		// Widgets are released before the fields are nulled. After kill, any method that uses
		// wrapper or pane fails.
		SwingRenderingService.get().killWidget(pane);
		SwingRenderingService.get().killWidget(wrapper);
		screenshot = null;
		wrapper = null;
		this.pane = null;
		super.removeAll();
		super.dispose();
	}

	public void removeScroller() {

		// Replaces the scroll pane with wrapper directly. Calls to setContentPane on this class
		// still fill wrapper.
		super.setContentPane(wrapper);

		wrapper.setOpaque(true);

	}

	/**
	 * do not call this from things that just focus the dock. check out the focus gained method
	 */
	public void requestFocus() {
		if (S.isAllowFocus()) {
			Log.fine(this + " request focus", "focus");
			focusOnDefault();
		}
	}

	/**
	 * we implicitly set the vodel here. possibly look what the client passes in, like a abstract view could support that
	 * 
	 * we lazy load the target
	 * 
	 */
	public void setContentPane(Container c) {
		checkForSetDock(c);

		target = (JComponent) c;
		// While rendering is delayed and wrapper is empty, the component is only stored. The first
		// activation, autohide showing or shown event that finds the dock ready calls init, then
		// removes this listener so it fires only once. Each delayed call adds a new listener.
		if (delayRender && wrapper.getComponentCount() == 0) {
			this.addDockableFrameListener(new DockableFrameAdapter() {
				@Override
				public void dockableFrameActivated(DockableFrameEvent e) {
					if (isReady()) {
						init();
						removeDockableFrameListener(this);
					}
				}

				@Override
				public void dockableFrameAutohideShowing(DockableFrameEvent e) {
					if (isReady()) {
						init();
						removeDockableFrameListener(this);
					}
				}

				@Override
				public void dockableFrameShown(DockableFrameEvent e) {
					if (isReady()) {
						init();
						removeDockableFrameListener(this);
					}
				}
			});
		} else {
			wrapper.removeAll();
			wrapper.add(c);
			wrapper.refresh();
		}
	}

	public void setDefaultListener(DockableFrameListener defaultListener) {
		// Only one default listener may be set.
		assert this.defaultListener == null : this + " already has default listener:" + defaultListener;
		this.defaultListener = defaultListener;

	}

	/**
	 * the assumption is we are currently collapsed and are slated to load. of course we might be asked not to, etc But i do know I do a bunch of
	 * checks already for that. in fact, looks like when the dock is initially docked the dock is activated which leads next to content of the
	 * dock getting loaded by handling
	 */
	public void setDelayedContent(Runnable runnable) {
		this.delayedContent = runnable;
		// Rendering is forced to the delayed mode so init runs the runnable on first show.
		this.delayRender = true;
	}

	/**
	 * short single sentence that can be viewed by hovering over the tab header.
	 */
	public void setHelpText(String helpText) {
		this.helpText = helpText;
		this.setToolTipText(this.helpText);

	}

	public void setOutOfDate(boolean dirty) {

		// Only records the flag, and changes nothing when the value is the same.
		if (dirty != this.dirty) {
			this.dirty = dirty;

		}
	}

	public void showLabeledBorder() {
		if (wrapper != null) {
			TitledBorder tb = new TitledBorder(this.getName());
			wrapper.setBorder(tb);
			if (target != null) {
				tb = new TitledBorder(this.getName() + "-panel");
				target.setBorder(tb);
			}
		}

	}

	public String toString() {
		return getKey();
	}

	protected void checkForSetDock(Container c) {
		if (c instanceof AbstractView) {
			AbstractView v = (AbstractView) c;
			v.setDock(this);
			vodel = v.getVodel();
		}
	}

	protected JComponent getScreenshotComponent() {
		// Without a screenshot callback, the whole wrapper is captured.
		if (screenshot == null) {
			return wrapper;
		}
		try {
			return screenshot.call();
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	protected void paintComponent(Graphics g) {
		// Docks that are not active skip painting altogether.
		if (isActive()) {
			super.paintComponent(g);
		} else {
			Log.fine("Skip repaint of " + this, "render");
		}
	}

	private String emitTitle(String title, String prefix, String color1, String color) {
		assert title.startsWith(prefix);
		// For example, "Results byFoo" with prefix "Results " gives the label "Results by" over a
		// second line "Foo". The prefix must match, which the assert checks.
		title = title.substring(prefix.length());
		if (title.startsWith("by")) {
			color += " by";
			title = title.substring("by".length());
		}
		StringBuilder b = new StringBuilder();

		b.append("<HTML><nobr> " + Styles.Fonts.s2(color, color1) + "</nobr><br/>");
		b.append(title);

		title = b.toString();
		// An alpha of 30 gives a faint tint used as the tab background when the title is short.
		shortColor = ColorUtil.setAlpha(Color.decode(color1), 30);

		return title;
	}

	private void useFullTitle() {

		if (shortColor != null) {
			super.setTabTitle(fullTitle);
			setTabBackground(null);
		}

		setToolTipText(helpText);
	}

	private void useFullTitle(boolean needed) {
		if (shortColor == null) {
			return;
		}
		if (needed) {
			useFullTitle();
		} else {
			useShortTitle();
		}
	}

	private void useShortTitle() {
		if (shortColor != null) {
			// Two-line titles also drop their icon when collapsed, and a later full title does not
			// restore it. The full title moves to the tooltip so it stays readable.
			if (fullTitle.contains("<br")) {
				setFrameIcon(null);
			}
			super.setTabTitle("");
			setTabBackground(shortColor);
			setToolTipText(fullTitle);
		}

	}

	public enum Type {
		Backtest, Results, Editor, Positions;

		/**
		 * Editor is the only type that is not a result.
		 */
		public boolean isResult() {
			return this == Backtest || this == Results || this == Positions;
		}
	}

}
