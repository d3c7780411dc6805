/*
 * Connects the page and vodel model to Swing. It registers view and renderer classes, sets up the
 * look and feel and font scaling, and turns vodels into JComponents on the event dispatch thread.
 * Almost all work goes through the private runOnEventThread, which runs a task inline, blocks with
 * invokeAndWait, queues it with invokeLater, or starts a one-shot Timer, and drops the work once
 * its page stops running. Errors go to report, which skips repeats, logs, and either shows each
 * error through S.docker or queues it in pendingAlerts until the page's onRender hook replays it.
 * init must run first: it installs the uncaught-exception handler, fills the class maps, and sets
 * up the look and feel once per JVM.
 */
package eye.swing;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.synthetica.SyntheticaCustomizer;
import com.jidesoft.plaf.synthetica.SyntheticaInitializer;
import com.jidesoft.utils.ColorUtils;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaStandardLookAndFeel;

import eye.EyeConstants;
import eye.client.batch.BatchPickFilterView;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BackChartView;
import eye.page.stock.EditorPage;
import eye.page.stock.PortfolioChartView;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.integration.TradeKingLoginView;
import eye.swing.common.ButtonView;
import eye.swing.common.CashBoxView;
import eye.swing.common.ComboBoxView;
import eye.swing.common.DateBoxView;
import eye.swing.common.DateRangeView;
import eye.swing.common.NumberView;
import eye.swing.common.RefListView;
import eye.swing.common.TextAreaView;
import eye.swing.common.TextBoxView;
import eye.swing.common.graph.StockChartView;
import eye.swing.common.graph.TimeChartView;
import eye.swing.common.screen.BreadCrumbsView;
import eye.swing.common.screen.SectionView;
import eye.swing.common.screen.controltree.AutosaveView;
import eye.swing.common.screen.controltree.ControlTreeCellRenderer;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.CuzTreeView;
import eye.swing.common.screen.controltree.CuzView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.common.screen.controltree.TimeReportCompareView;
import eye.swing.common.screen.controltree.ToolTreeView;
import eye.swing.common.table.TableView;
import eye.swing.pick.AssignmentFilterView;
import eye.swing.pick.BacktestListView;
import eye.swing.pick.HoldingView;
import eye.swing.pick.OrderTableView;
import eye.swing.pick.PickFilterSummaryView;
import eye.swing.pick.PickFilterView;
import eye.swing.pick.PickMapView;
import eye.swing.pick.PortfolioSummaryView;
import eye.swing.pick.PortfolioView;
import eye.swing.pick.WatchSummaryView;
import eye.swing.pick.WatchlistView;
import eye.swing.pick.capture.CaptureSummaryTableView;
import eye.swing.school.CourseSummaryView;
import eye.swing.school.CourseView;
import eye.swing.school.HomeReqView;
import eye.swing.school.HomeworkBacktestView;
import eye.swing.school.HomeworkFilterView;
import eye.swing.school.HomeworkSummaryView;
import eye.swing.stock.AccountSummaryView;
import eye.swing.stock.AccountView;
import eye.swing.stock.AdminView;
import eye.swing.stock.BacktestView;
import eye.swing.stock.EditorView;
import eye.swing.stock.FormulaView;
import eye.swing.stock.NavTreeView;
import eye.swing.stock.OrderView;
import eye.swing.stock.TickerListView;
import eye.swing.strack.FakeTickersView;
import eye.swing.strack.PageSummaryView;
import eye.swing.strack.RefView;
import eye.swing.strack.SecView;
import eye.swing.strack.StockPickSecView;
import eye.swing.strack.StockPickSummaryView;
import eye.swing.strack.StockPickView;
import eye.swing.strack.StrackSummaryView;
import eye.swing.strack.StrackView;
import eye.swing.strack.TradingModelView;
import eye.swing.strack.TradingRefView;
import eye.swing.strack.TradingRulesView;
import eye.swing.term.StrategyJ;
import eye.swing.term.widget.ChoiceSummaryView;
import eye.swing.treemap.BackMapView;
import eye.swing.treemap.HoldingMapView;
import eye.swing.treemap.TickerMapView;
import eye.swing.treemap.WatchMapView;
import eye.transfer.HttpConnectionService;
import eye.util.ClassMap;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.ReflectUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Painter;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;
import javax.swing.text.DefaultCaret;

import org.jdesktop.swinghelper.debug.CheckThreadViolationRepaintManager;
import org.jdesktop.swingx.color.ColorUtil;

/** handles all Swing rendering and integration with swing event thread */
public class SwingRenderingService extends RenderingService implements
		Thread.UncaughtExceptionHandler {

	/**
	 * Choices read by setLookAndFeel. jgoodies matches none of its branches, so only the JIDE
	 * extension step that follows every branch runs for it.
	 */
	public enum LookAndFeel {
		nimbus, synthetica, nativelook, jgoodies
	}

	/**
	 * Read only inside the swingInitted guard in init, so changing it after the first init has no
	 * effect on the installed look and feel.
	 */
	public static LookAndFeel LOOK = LookAndFeel.synthetica;

	/**
	 * Key for the stored flag. getSystemBoolean treats only the exact string "true" as set.
	 */
	private static final String SUPPRESS_AUTO_ADJUST = "suppressAdjustWindows";

	/**
	 * Set on the event thread inside init's runnable. Later init calls skip the look-and-feel and
	 * tooltip setup but still run setScale.
	 */
	public static boolean swingInitted;

	public static boolean HD = true;
	/**
	 * Snapshot of the look-and-feel defaults, cloned on the first scaled setScale call. Later
	 * calls scale from this snapshot instead of from the already-scaled UIManager values, so
	 * repeated calls do not compound the scaling.
	 */
	private static UIDefaults defaults;
	/**
	 * Reset at each renderPage and marked during init. Its reports only record timings and do not
	 * change behaviour.
	 */
	StopWatch renderingWatch = new StopWatch("Rendering", false);
	StopWatch viewWatch = new StopWatch("View", false);
	/**
	 * Holds the throwables that report could not show yet because the page was not rendered or
	 * S.docker was unset. The onRender wrapper built in renderPage replays every entry, handling
	 * Strings as well as Throwables, and then clears the list.
	 */
	List pendingAlerts = new ArrayList();
	public ControlTreeCellRenderer cellRenderer;
	/**
	 * Filled by addViews during init.
	 */
	public final ClassMap<AbstractView> views = new ClassMap("View");
	/**
	 * Filled by addRenderers. renderVodel asserts that it is non-empty and asks it for a renderer
	 * for each vodel.
	 */
	public final ClassMap<SwingRenderer> renderers = new ClassMap("J");

	/**
	 * The most recent throwable that report accepted. A second report of the same object, or of a
	 * throwable whose direct cause is that object, returns early without logging or alerting. It
	 * is cleared when rendering starts and when onRender runs.
	 */
	private Throwable lastThrowable;

	/**
	 * Passed unchanged to ScreenshotUtil.captureExternal by screenshot.
	 */
	public ScreenshotUtil.Options screenshotOptions;

	{
		// An instance initializer runs after the superclass constructor and before this
		// constructor's body, so these inherited flags are set before any later constructor code
		// runs.
		globalService = true;
		useLazyInit = false;
	}

	/**
	 * Turns on shape antialiasing, text antialiasing and quality rendering. A Graphics that is not
	 * a Graphics2D fails the cast, and that failure is swallowed, so the context is left
	 * unchanged.
	 */
	public static void antiAlias(Graphics g) {
		try {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
		} catch (ClassCastException e) {
			// ignore
		}

	}

	/**
	 * Called first in init, before any Swing or look-and-feel setup.
	 */
	public static void applyFix() {
		// re-assigns the current thread's context class loader to itself
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(l);
	}

	/** different looking html pane */
	public static JEditorPane createInstructionPane(String text) {
		// Builds a read-only, transparent, non-focusable HTML pane with a 4-pixel empty border.
		// Empty text leaves the document empty.
		JEditorPane b = new JEditorPane("text/html", "");
		b.setRequestFocusEnabled(false);
		b.setEditable(false);
		b.setOpaque(false);
		b.setBorder(new EmptyBorder(4, 4, 4, 4));
		b.setBackground(Colors.transparent);
		b.setAlignmentY(0);
		b.getCaret().setSelectionVisible(true);
		b.setFocusable(false);
		if (!StringUtil.isEmpty(text))
			b.setText(text);
		((DefaultCaret) b.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		return b;
	}

	/**
	 * The file sits under the public directory at Screenshots/<page simple
	 * label>/<what>.<timestamp>.jpg. The timestamp is the month abbreviation, day, 12-hour hour,
	 * minutes and seconds joined by underscores and lowercased. The user is told the path before
	 * any image is written, and the canonical-path IOException is rethrown unchecked.
	 */
	public static File createScreenshotFileFor(String what) {
		Date date = new Date();
		String path = Env.getPage().getSimpleLabel() + "/";
		SimpleDateFormat sdf = new SimpleDateFormat("MMM_d_hh_mm_ss");
		String shotFile = path + what + "." + sdf.format(date).toLowerCase()
				+ ".jpg";
		File file = FileUtil.ensureFile(EyeConstants.getPublicEqDir()
				+ "/Screenshots/" + shotFile);
		try {
			SwingRenderingService
					.get()
					.report(
							"<HTML><body> Paste <b>"
									+ what
									+ "</b> into paint, gmail, word, etc. or upload the file below. <br><hr>  "
									+ file.getCanonicalPath());
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		return file;
	}

	/** show a pane, to inform the user of errors before vodel stuff is loaded */
	public static void emergencyStartupReport(final Object obj) {
		try {
			// Goes straight to the event thread instead of using runOnEventThread, because that
			// helper drops work when there is no current page, which is the situation during
			// startup.
			if (SwingUtilities.isEventDispatchThread()) {
				JOptionPane.showMessageDialog(null, ObjectUtil.format(obj));
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(null,
								ObjectUtil.format(obj));
					}
				});
			}
		} catch (Throwable e) {
			System.out.println("" + e);
		}

	}

	/**
	 * Casts whatever rendering service Env holds. A different RenderingService subclass causes a
	 * ClassCastException here.
	 */
	public static SwingRenderingService get() {
		return (SwingRenderingService) Env.getRenderingService();
	}

	/**
	 * Eager variant with no delay. On the event thread it runs the task inline; elsewhere it
	 * blocks until the task finishes.
	 */
	public static void runOnEventThread(final Runnable runnable, boolean eager) {
		runOnEventThread(runnable, eager, 0);
	}

	/** eager is false. */
	public static void runOnEventThread(final Runnable runnable,
			final int delay) {
		// Never eager. A delay above zero becomes a one-shot Timer of that many milliseconds; zero
		// or less means invokeLater.
		runOnEventThread(runnable, false, delay);
	}

	/**
	 * Same dispatch pattern as emergencyStartupReport, but the dialog is parented to S.frame and
	 * uses the warning icon. A failed invokeAndWait is printed and not thrown.
	 */
	public static void userWarning(final Object obj) {
		if (SwingUtilities.isEventDispatchThread())
			JOptionPane.showMessageDialog(S.frame, ObjectUtil.format(obj),
					"Warning", JOptionPane.WARNING_MESSAGE);
		else {

			try {

				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(S.frame,
								ObjectUtil.format(obj), "Warning",
								JOptionPane.WARNING_MESSAGE);
					}
				});
			} catch (Exception e1) {
				System.out.println(e1);
			}
		}
	}

	/**
	 * A dead S.root stops the work whatever the page. Otherwise Env decides, using the page hash
	 * captured when the task was scheduled.
	 */
	protected static boolean isRunning(int pageHash) {
		if (S.root != null)
			if (S.root.isDead())
				return false;
		return Env.isRunning(pageHash);

	}

	/**
	 * Dumps look-and-feel defaults to stdout; a null def means UIManager's defaults. Values are
	 * looked up through UIManager, not def. With a filter, keys whose lowercased name contains the
	 * filter are printed in a type-specific format. Other keys are printed only if their value's
	 * simple class name contains the filter, and the filter is used as given.
	 */
	static void reportUIDefaults(UIDefaults def, String filter) {
		if (def == null)
			def = UIManager.getDefaults();
		for (Enumeration keys = def.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			if (filter != null && key.toLowerCase().indexOf(filter) < 0) {
				Object value = UIManager.get(key);
				if (value != null)
					if (value.getClass().getSimpleName().contains(filter))
						System.out.println(key + ":" + value);
				continue;
			}
			Object value = UIManager.get(key);
			if (value == null)
				System.out.println(key + ": null");
			else if (value instanceof String)
				System.out.println(key + ": '" + value.toString() + "'");
			else if (value instanceof ColorUIResource)
				System.out.println(key + ": ColorUI is "
						+ ColorUtil.toHexString((ColorUIResource) value));

			else if (value instanceof FontUIResource)
				System.out.println(key + ":"
						+ ((FontUIResource) value).getSize());
			else if (value instanceof Font)
				System.out.println(key + ":" + ((Font) value).getSize());
			else if (value instanceof Color)
				System.out
						.println(key + "Color is :" + Colors.getHTML((Color) value));
			else
				System.out.println(key + ": " + value);
		}
	}

	/**
	 * runs on swing thread; when eager, pauses until done
	 * 
	 * @param delay
	 */
	private static void runOnEventThread(final Runnable runnable,
			boolean eager, int delay) {
		// invokeAndWait throws when called from the event thread, so an eager task already on that
		// thread runs inline. This path skips the page check and the error-reporting wrapper.
		if (SwingUtilities.isEventDispatchThread() && eager) {
			Log.fine("Eager Swing start ", Log.callFromWhere, "control.flow");
			runnable.run();
			Log.fine("Eager Swing end ", Log.callFromWhere, "control.flow");
			return;
		}
		// With no current page, or a page that is not current, the task is dropped without running
		// and without any log.
		if (Env.getPage() == null || !Env.getPage().isCurrent())
			return;
		// Captured now so that the wrapper can check, when it actually runs, whether the page the
		// task belongs to is still running.
		final int pageHash = Env.getPageHash();
		final String pageInfo = Env.getPage().toString();
		final Runnable wrapper = new Runnable() {
			public void run() {
				// Errors thrown by the task are reported here and not passed on, so neither the
				// event thread nor an eager caller sees them.
				try {
					if (isRunning(pageHash)) {
						runnable.run();
					} else {
						Log.config("Exiting " + pageInfo
								+ " as not current page ", "control.flow");
					}
				} catch (Throwable e) {
					SwingRenderingService.get().report(e);
				}
			}
		};
		try {
			if (eager) {
				Log.fine("Eager Swing start ", Log.callFromWhere, "control.flow");
				// Blocks the calling thread until the wrapper has run on the event thread.
				SwingUtilities.invokeAndWait(wrapper);
				Log.fine("Eager Swing end", "control.flow");
			} else {
				if (delay > 0) {
					// Swing Timers fire on the event thread. With setRepeats(false) the wrapper
					// runs once, after delay milliseconds; for example, 500 means about half a
					// second.
					Timer timer = new Timer(delay, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							wrapper.run();
						}
					});
					timer.setRepeats(false);
					timer.start();

				} else
					SwingUtilities.invokeLater(wrapper);
			}
		} catch (InterruptedException e) {
			// A plain interrupt becomes an Interupt so that the caller unwinds. An
			// InterruptedException that carries a cause is wrapped instead.
			if (e.getCause() != null)
				throw ExceptionUtil.wrap(e);
			throw new Interupt();
		} catch (InvocationTargetException e) {
			throw ExceptionUtil.wrap(e);
		}

	}


	public SwingRenderingService() {
		super();
	}

	/**
	 * Off the event thread the dialog runs eagerly and its answer is passed back through a
	 * local holder, which is read after runEager returns; if the dialog never runs, the answer is no.
	 */
	@Override
	public boolean ask(final String q) {
		// Only YES_OPTION maps to true; closing the dialog also answers no.
		if (SwingUtilities.isEventDispatchThread()) {
			return JOptionPane.showConfirmDialog(S.root, q, "",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		}
		final boolean[] answer = { false };
		runEager(new Runnable() {
			public void run() {
				answer[0] = JOptionPane.showConfirmDialog(S.root, q, "",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			}
		});
		return answer[0];
	}

	@Override
	public void canLeavePage(final Runnable new_) {
		assert SwingUtilities.isEventDispatchThread();
		// Called before any check, so it runs even if the user then decides to stay on the page.
		S.setEditor(null);
		final PageVodel page = Env.getPage();
		if (!(page instanceof EditorPage)) {
			new_.run();
			return;
		}
		String q = null;

		if (page.isNewRecord() && !page.browsing) {
			q = "<HTML>You have not saved  <b>" + page.getTitle()
					+ "</b>. Leave anyway?";
		}
		if (page.isDirty()) {
			q = "You have unsaved changes on this page. Leave anyway?";
		}

		if (q == null) {
			new_.run();
		} else {
			Object[] options = { "Leave without saving",
					"Remain on page", "Save, then leave" };
			// Answers map to the options array: 0 leaves, 1 stays, 2 saves and then leaves.
			// Closing the dialog returns -1, which, like 1, runs nothing and keeps the page.
			int answer = JOptionPane.showOptionDialog(S.frame, q,
					"You want to leave me?", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

			if (answer == 2) {
				// A browsed record cannot be saved over, so this path warns and stays without
				// running new_.
				if (Env.getPage().browsing) {
					emergencyReport("Wait! This isn't your "
							+ Env.getPage().getRecordType().label()
							+ ", you can't just save it. \nUse the Save As button to create your own copy.");
					return;
				}
				assert SwingUtilities.isEventDispatchThread();
				((EditorView) S.root).showNameDialog(new Runnable() {
					public void run() {
						assert SwingUtilities.isEventDispatchThread();
						HasAccountDataService service = (HasAccountDataService) Env
								.getDataService();
						// Set just before the save, which here runs on the event thread.
						HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
						service.save();
						S.root.doAfterSave();
						new_.run();
					}
				});
			} else if (answer == 0) {
				new_.run();
			}

		}
	}

	@Override
	public void checkIfUIThread() {
	}

	public boolean confirmDialog(String title, String message) {
		// Shows the dialog on the calling thread with no dispatch, unlike ask. Index 0 is
		// YES_OPTION.
		int i = JOptionPane.showConfirmDialog(S.root, message, title,
				JOptionPane.YES_NO_OPTION);
		return i == 0;

	}

	/** creates page screenshot. */
	public void createPageScreenshot() {
		// Tells the user the path first, then captures the root pane of S.frame into the file.
		File file = createScreenshotFileFor("page");
		screenshot(file, S.frame.getRootPane());
	}

	@Override
	public void doKillPage() {
		// Either a root with a vodel exists, or the page was never rendered.
		assert (S.root != null && S.root.vodel != null) || !Env.getPage().isRendered();
		try {
			// Eager, so the caller waits for the kill and close to finish. Like all
			// runOnEventThread work, nothing runs if the page is no longer current.
			runOnEventThread(new Runnable() {
				public void run() {
					Log.config("Start view kill " + S.root, "control.flow");
					if (S.root != null) {
						// With no S.root, only the environment is closed.
						S.root.doKill();
					}
					Env.get().close();
					Log.config("Finish view kill " + S.root, "control.flow");
				}
			}, true);
		} catch (Throwable e) {
			// Failures are logged only, so killing a page never throws to the caller.
			Log.warning(e);
		}
	}

	@Override
	public void doMothballPage() {
		// Through runEager, so errors go to ServiceEnv.report and the caller does not see them.
		runEager(new Runnable() {
			public void run() {
				Log.config("mothball page", "control.flow");
				if (S.root != null) {
					S.root.mothBallPage();
				}
			}
		});
	}

	@Override
	public void doRestorePage() {
		runEager(new Runnable() {
			public void run() {
				Log.config("Swing restore page", "control.flow");
				PageVodel page = Env.getPage();
				PageView root = (PageView) page.getWidget();
				// A page that still has a widget is restored in place. One without a widget runs
				// the page instead.
				if (root != null)
					root.doRestorePage();
				else {
					page.run();
				}
				// One-shot flag: it is cleared before updatePage(false), so a later restore does
				// not update again unless the flag is set again.
				if (page.updateOnReload) {
					page.updateOnReload = false;
					updatePage(false);
				}
			}
		});
	}

	@Override
	public void emergencyReport(final Object obj) {

		// Eager, so the calling thread waits until the dialog is dismissed.
		runOnEventThread(new Runnable() {
			public void run() {
				try {
					JOptionPane.showMessageDialog(S.frame,
							ObjectUtil.format(obj));
				} catch (Throwable e) {
					// If showing the dialog fails, the fallback text is computed in its own try,
					// because obj's toString may be what failed. The failure is logged as severe.
					String s = "exception in to string";
					try {
						s = obj + "";
					} catch (Throwable ff) {
						//
					}
					Log.severe("While trying to show " + s, e);
				}
			}
		}, true);

	}

	/**
	 * Reuses an existing widget; otherwise renders one, which means the event-thread and page
	 * preconditions of renderVodel apply. The cast to W is unchecked.
	 */
	public <W extends JComponent> W ensureWidget(Vodel vodel) {
		return (W) (vodel.getWidget() != null ? vodel.getWidget() : renderVodel(vodel));
	}

	public boolean isSupressAutoAdjust() {
		// False when the key is unset or holds anything other than "true".
		return getSystemBoolean(SUPPRESS_AUTO_ADJUST);
	}

	/** thrown out */
	public void killWidget(JComponent frame) {
		// Null is ignored. The component's children are removed, its action map is cleared, and it
		// is detached from any parent.
		if (frame == null)
			return;
		frame.removeAll();
		frame.getActionMap().clear();
		if (frame.getParent() != null)
			frame.getParent().remove(frame);
	}

	@Override
	public void lazyReport(final Throwable e) {
		// Queues the report and returns at once. It is dropped if no page is current.
		runOnEventThread(new Runnable() {
			public void run() {
				report(e);
			}
		}, false);

	}

	@Override
	public void refresh(VodelRefreshEvent event) {
		// ready() runs first on the calling thread. On the event thread the event then runs
		// inline; elsewhere it is queued without waiting.
		ready();
		if (SwingUtilities.isEventDispatchThread())
			event.run();
		else {
			runOnEventThread(event, false);
		}
	}

	@Override
	public void renderPage() {
		Log.config(
				"Attempt to start render page " + Env.getPage(),
				"control.flow");
		// Restarted for each page, so the timings reported below are measured from this point.
		renderingWatch.reset();

		runEager(new Runnable() {
			public void run() {
				Log.config("On Swing render page " + Env.getPage(),
						"control.flow");
				assert Env.getPage().isLive();
				renderingWatch.report("Start init");
				ready();
				assert Env.getPage().isLive();
				final Runnable chained = Env.getPage().onRender;
				// Installs a wrapper on the page's onRender hook that keeps the previous hook. It
				// first clears lastThrowable and replays each pending alert through report, which
				// shows it if the page is rendered and S.docker is set. It then clears the list
				// and finally runs the earlier hook.
				Env.getPage().onRender = new Runnable() {
					public void run() {
						Log.config("Running onRender", "control.flow");
						assert Env.getPage().isLive();
						lastThrowable = null;
						for (Object o : pendingAlerts) {
							if (o instanceof String)
								report((String) o);
							else
								report((Throwable)o);
						}
						pendingAlerts.clear();
						if (chained != null)
							chained.run();
					}
				};

				S.resetConstants();
				eye.swing.term.widget.T.resetConstants();
				renderingWatch.report("reset constants and renderers", false);
				// Cleared so that an error seen on a previous page is not skipped as a repeat on
				// this one.
				lastThrowable = null;
				PageVodel page = Env.getPage();
				assert page.isCurrent();
				// Builds the page's widget; the returned component is not kept here.
				renderVodel(page);
				assert page.isCurrent();

				renderingWatch.report("renderPage", false);
			}
		});
	}

	/**
	 * Assertions, active only when assertions are enabled, state the preconditions: a normalized
	 * vodel with a type, a page, a parent or the global flag, filled renderers, the event thread,
	 * a live page, and, for a page vodel, the current page. A renderer is created for each call,
	 * and checked exceptions come back unchecked.
	 */
	public final <W extends JComponent> W renderVodel(Vodel vodel) {
		assert vodel != null : "Vodel is null";
		assert vodel.isNormalized() : vodel + " should be normalized before being rendered";
		assert ((vodel instanceof PageVodel) || vodel.getParent() != null || vodel.isGlobal()) : vodel
				+ " is in a very odd state. How did it get normalized anyway?";
		try {
			long t2 = System.nanoTime();
			assert vodel.getType() != null : vodel.toPrettyString() + " has no type";
			assert renderers != null && renderers.size() > 0 : "Renderers are not setup";
			assert SwingUtilities.isEventDispatchThread();
			assert Env.getPage().isLive();
			assert !(vodel instanceof PageVodel) || Env.getPage() == vodel : vodel
					+ " is not current page";
			JComponent view = renderers.create(vodel)
					.renderWidget(vodel, this);

			// Elapsed time is measured from t2, taken just before the type assertion, and reported
			// with the vodel's name and type.
			viewWatch.report(vodel.getName() + "(" + vodel.getType() + ") took", t2);
			return (W) view;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}

	}

	@Override
	public final void report(CharSequence obj) {
		// Empty text, or a bare "<HTML>", goes to the admin report with a new Exception for its
		// stack trace and is never shown to the user. Any other text is wrapped in a UserException
		// and goes through report(Throwable).
		if (StringUtil.isEmpty((obj + "")) || obj.equals("<HTML>")) {
			Env.adminReport("Should not be logging empty message", new Exception());
		} else {
			report(new UserException(obj + "", true));
		}
	}

	@Override
	/** returns an interupt you can throw */
	public Interupt report(final Throwable e) {
		// An Interupt is returned as it is, without being logged or shown.
		if (e instanceof Interupt)
			return (Interupt) e;
		// A repeat of the last throwable, or a wrapper whose direct cause is that throwable, gets
		// a new Interupt with no logging and no alert.
		if (lastThrowable != null)
			if (e == lastThrowable || e.getCause() == lastThrowable) {
				return new Interupt(e);
			}
		lastThrowable = e;
		// Alerts need a rendered current page and a set S.docker. Otherwise the throwable is
		// queued for the onRender replay.
		boolean alert = Env.getPage() != null
				&& Env.getPage().isRendered() && S.docker!=null;
		// Only an expected UserException that can be shown right now skips the warning log;
		// everything else is logged.
		boolean report =e instanceof UserException && ((UserException)e).expected && alert;
		if (!report){
			Log.warning(e);	
		}
		
		if (alert) {
			if (SwingUtilities.isEventDispatchThread()) {
				S.docker.report(e);
			} else {
				// Off the event thread the docker display is handed to a LazyAction, and this
				// method does not wait for it.
				new LazyAction() {

					@Override
					public void run() {
						S.docker.report(e);
					}
				};
			}
		} else {
			// Not queued again if the throwable or its direct cause is already waiting in
			// pendingAlerts.
			if (pendingAlerts.indexOf(e) != -1
					|| (e.getCause() != null && pendingAlerts.indexOf(e
							.getCause()) != -1))
				;
			else
				pendingAlerts.add(e);
		}
		// Returns a new Interupt wrapping e, so callers can write throw report(e).
		return new Interupt(e);

	}

	/**
	 * Runs ready() and then the task eagerly on the event thread. Task errors go to
	 * ServiceEnv.report, so the caller cannot detect failure from an exception. Like every
	 * runOnEventThread call, it does nothing when no page is current.
	 */
	public final void runEager(final Runnable runnable) {
		Log.fine("Started " + getName() + "using "
				+ ReflectUtil.getCallingMethod(), "control.flow");
		ready();
		runOnEventThread(() -> {
			try {
				runnable.run();
			} catch (Throwable e) {
				ServiceEnv.report(e);
			}
		}, true);
	}

	@Override
	public void runOnRenderingThread(Runnable runnable, boolean eager) {
		// Passes straight through with no delay.
		runOnEventThread(runnable, eager);
	}

	/**
	 * Any failure to capture is turned into a reported UserException naming the file; nothing is
	 * thrown to the caller.
	 */
	public void screenshot(File file, JComponent widget) {
		try {
			ScreenshotUtil.captureExternal(widget, file, screenshotOptions);
		} catch (Throwable e) {
			get().report(
					new UserException("Failed to create screenshot, maybe the file " + file
							+ " is already open?", e));
		}
	}

	@Override
	public void sendToBack() {
		// Done through a LazyAction. It turns off always-on-top and moves the frame behind other
		// windows, and it does nothing if S.frame is null.
		new LazyAction() {

			@Override
			public void run() {
				if (S.frame != null) {
					S.frame.setAlwaysOnTop(false);
					S.frame.toBack();
				}
			}
		};
	}

	public void setScale() {
		// Returns early only while scaling is off and no snapshot exists. Once a snapshot exists,
		// every call rewrites the font entries from it.
		if (!Styles.isScaled() && defaults == null)
			return;
		if (defaults == null)
			defaults = (UIDefaults) UIManager.getLookAndFeelDefaults().clone();
		Set set = defaults.keySet();
		for (Object tt : set.toArray(new Object[set.size()])) {
			// Any key whose lowercased name contains "font" is scaled. FontUIResource values are
			// rebuilt as FontUIResource so they stay UI resources, and plain Fonts are derived at
			// the scaled size.
			if (tt != null && tt.toString().toLowerCase().contains("font")) {
				Object o = defaults.get(tt);
				if (o != null) {
					if (o instanceof FontUIResource) {
						FontUIResource k = (FontUIResource) o;
						int size = Sizes.scale(k.getSize());
						UIManager.put(tt, new FontUIResource(k.getName(), k.getStyle(),
								size));
					} else if (o instanceof Font) {
						Font f = (Font) o;
						UIManager
								.put(tt, f.deriveFont((float) Sizes.scale(f.getSize())));
					}
				}

			}
		}

		// Set on each call whether or not scaling applied: a system-derived 12-point font.
		UIManager.getLookAndFeelDefaults().put("defaultFont",
				Styles.Fonts.deriveSystem((float) 12));
	}

	/**
	 * Only logs; nothing is shown to the user.
	 */
	public void silentReport(Throwable e) {
		Log.warning(e);
	}

	/**
	 * Flips the stored flag between "true" and "false" and copies the new value into Docker. For
	 * example, a stored "true" becomes "false" and Docker.supressAutoAdjust becomes false.
	 */
	public void toggleAutoAdjust() {
		String value = "true";
		if (isSupressAutoAdjust()) {
			value = "false";
		}
		setSystemKey(SUPPRESS_AUTO_ADJUST, value);
		Docker.supressAutoAdjust = isSupressAutoAdjust();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			if (e instanceof Interupt) {
				Log.config(e, "control.flow");
				return;
			}
			Throwable cause = e.getCause();
			if (cause instanceof Interupt) {
				ServiceEnv.adminReport(cause);
				return;
			}

			Throwable root = ExceptionUtil.getRootCause(e);
			if (root instanceof UnsupportedOperationException
					&& StringUtil.safeContains(root.getMessage(), "TRANSLUCENT")) {
				// swallow this
				return;
			}
			if (e.getMessage() != null
					&& e.getMessage().contains(
							"component must be showing on the screen to determine its location")) {
				if (Log.isConfig("control.flow"))
					Log.config(e, "control.flow");
				else
					Log.info(e.getMessage(), "control.flow");
				return;
			}

			if (!Env.get().getService(AuthService.class).isReady())
				Log.warning(e);
			else if (e instanceof UserException)
				ServiceEnv.report(e);
			else
				ServiceEnv.adminReport(e);
		} catch (Throwable p) {
			// If any of these checks throws, the original error is still sent to
			// ServiceEnv.report.
			ServiceEnv.report(e);
		}
	}

	@Override
	public void updatePage(boolean refresh) {
		// Passes straight to S.root with no null check.
		S.root.updatePage(refresh);

	}

	/**
	 * Registers every view class. The count is logged before BatchPickFilterView is added, so the
	 * logged number does not include it. Each call also stores "true" for auto-adjust suppression,
	 * which overrides an earlier toggleAutoAdjust.
	 */
	protected void addViews() {
		views.put(SectionView.class);
		views.put(TimeChartView.class);
		views.put(ControlTreeView.class);
		views.put(LoadTreeView.class);
		views.put(TickerMapView.class);
		views.put(PickMapView.class);
		views.put(RefListView.class);
		views.put(TableView.class);
		views.put(PageSummaryView.class);
		views.put(BreadCrumbsView.class);
		views.put(ChoiceSummaryView.class);
		views.put(SecView.class);
		views.put(StockPickSecView.class);
		views.put(CheckBoxView.class);
		views.put(RefView.class);
		views.put(AccountSummaryView.class);
		views.put(WatchSummaryView.class);
		views.put(PickFilterSummaryView.class);
		views.put(StrackSummaryView.class);
		views.put(StockPickSummaryView.class);
		views.put(WatchMapView.class);
		views.put(HoldingMapView.class);
		views.put(NavTreeView.class);
		views.put(ToolTreeView.class);
		views.put(CuzTreeView.class);
		views.put(CuzView.class);
		views.put(TickerListView.class);
		views.put(BackChartView.class);
		views.put(DateRangeView.class);
		views.put(DateBoxView.class);
		views.put(NumberView.class);
		views.put(TextBoxView.class);
		views.put(TextAreaView.class);
		views.put(ButtonView.class);
		views.put(ComboBoxView.class);
		views.put(CashBoxView.class);
		views.put(VisualsView.class);
		views.put(StrackView.class);
		views.put(PickFilterView.class);
		views.put(HoldingView.class);
		views.put(LoginView.class);
		views.put(StockPickView.class);
		views.put(TradingModelView.class);
		views.put(WatchlistView.class);
		views.put(PortfolioView.class);
		views.put(PortfolioSummaryView.class);
		views.put(AccountView.class);
		views.put(FormulaView.class);
		views.put(AdminView.class);
		views.put(StockChartView.class);
		views.put(BacktestView.class);
		views.put(AutosaveView.class);

		views.put(BackMapView.class);
		views.put(TradingRulesView.class);
		views.put(TradingRefView.class);
		views.put(TimeReportCompareView.class);
		views.put(FakeTickersView.class);
		views.put(AssignmentFilterView.class);
		views.put(CourseView.class);
		views.put(CourseSummaryView.class);
		views.put(HomeworkFilterView.class);
		views.put(HomeworkBacktestView.class);
		views.put(HomeworkSummaryView.class);
		views.put(HomeReqView.class);
		views.put(BacktestListView.class);
		views.put(OrderView.class);
		views.put(PortfolioChartView.class);
		views.put(OrderTableView.class);
		views.put(TradeKingLoginView.class);
		views.put(CaptureSummaryTableView.class);

		Log.info("Finished loading " + views.size() + " views");
		views.put(BatchPickFilterView.class);
		setSystemKey(SUPPRESS_AUTO_ADJUST, "true");

	}

	@Override
	protected Future doSubmitEager(final ServiceTask task) {
		// Task errors are reported and passed to onThrowable inside the callable, so the future
		// completes normally with null and not exceptionally.
		FutureTask t = new FutureTask(new Callable() {
			public Object call() {
				try {
				task.run();
				} catch (Throwable e) {
					report(e);
					onThrowable(e);
				}
				return null;
			}
		});
		// Eager, so when the task runs the future is already done by the time this returns.
		runOnEventThread(t, true);
		return t;
	}

	@Override
	protected Future doSubmitLazy(final ServiceTask task) {
		// Same wrapping as doSubmitEager, but scheduled with invokeLater, so the future completes
		// only after the event thread runs it.
		FutureTask t = new FutureTask(new Callable() {
			public Object call() {
				try {
					task.run();
					} catch (Throwable e) {
						report(e);
						onThrowable(e);
					}
				return null;
			}
		});
		runOnEventThread(t, false);
		return t;
	}

	@Override
	protected void init() {
		try {
			SwingRenderingService.applyFix();
			// These macOS properties are set before any look and feel or frame is created, because
			// AWT reads them when it starts.
			if (FileUtil.isMac()) {
				System.setProperty("apple.laf.useScreenMenuBar", "true");

				System.setProperty("com.apple.mrj.application.apple.menu.about.name",
						"Market Workbench");
				System.setProperty("apple.awt.application.name", "Market Workbench");
				System.setProperty("user.language", "en");
			}

			Thread.setDefaultUncaughtExceptionHandler(this);
			Styles.init();
			ImageUtil.clear();

			addRenderers();
			addViews();
			eye.swing.term.widget.T.init();
			runOnEventThread(new Runnable() {

				@Override
				public void run() {
					// Also registers this service as the event thread's own uncaught-exception
					// handler.
					Thread.currentThread().setUncaughtExceptionHandler(SwingRenderingService.this);
					Log.config("Swing Start Lazy Init", "services");
					StopWatch s = Env.getServiceWatch().copy();
					s.report("start-init SwingRenderingService", false);

					if (!swingInitted) {
						swingInitted = true;
						setLookAndFeel();
						// Tooltips appear after 100 ms and stay for up to 100000 ms, that is 100
						// seconds.
						ToolTipManager.sharedInstance().setInitialDelay(100);
						ToolTipManager.sharedInstance().setDismissDelay(100000);
					}
					// Runs on every init, outside the swingInitted guard.
					setScale();
					renderingWatch.mark();
					// A throwaway HTML label; only its construction time is recorded, as
					// "inited-jLabel".
					new JLabel("<HTML><u>init</u></HTML>");
					renderingWatch.report("inited-jLabel", false);

					s.report("end-init SwingRenderingService", false);
					cellRenderer = new ControlTreeCellRenderer();
					Log.config("Swing end Lazy Init", "services");
					// Versions below 1.7 get a warning dialog, but init carries on.
					if (FileUtil.getVersion() < 1.7)
						JOptionPane
								.showMessageDialog(
										null,
										"You are running "
												+ FileUtil.getVersion()
												+ " which is NOT SUPPORTED. \n You can try to limp along, but expect to get random errors, alot...");

				}
			}, true);

		} catch (Exception e) {
			// Logged and then rethrown unchecked, so a failed init reaches the caller.
			Log.warning(e);
			throw ExceptionUtil.wrap(e);
		}

	}

	private void addRenderers() {
		// Both renderer classes are registered in the same map that renderVodel uses to create
		// renderers.
		renderers.put(VodelJ.class);
		renderers.put(StrategyJ.class);
	}

	private boolean getSystemBoolean(String key) {
		// Null means unset and gives false.
		String systemKey = getSystemKey(key);
		if (systemKey == null)
			return false;
		return systemKey.equals("true");
	}

	private void ui(String key, Object v) {
		UIManager.put(key, v);
	}

	private boolean useThreadChecking() {
		// Called only inside an assert in setLookAndFeel, so this repaint manager is installed
		// only when assertions are enabled. It returns true so that the assert itself never fails.
		RepaintManager
				.setCurrentManager(new CheckThreadViolationRepaintManager() {

					{
						setCompleteCheck(true);
					}

					// Paint errors are sent through report instead of propagating out of the
					// repaint cycle.
					public void paintDirtyRegions() {
						try {
							super.paintDirtyRegions();
						} catch (Throwable e) {
							report(e);
						}
					}
				});

		return true;
	}

	private void setLookAndFeel() {
		try {
			// nimbus also sets a 15-point Verdana default font. nativelook sets the Metal font and
			// bold properties before installing the cross-platform look and feel with the
			// MyDefaults theme. Any look other than jgoodies falls through to Synthetica.
			if (LOOK == LookAndFeel.nimbus) {
				nimbus();
				UIManager.getLookAndFeelDefaults().put("defaultFont",
						new Font("Verdana", Font.PLAIN, 15));
			} else if (LOOK == LookAndFeel.nativelook) {
				System.setProperty("swing.plaf.metal.controlFont", "Verdana");
				System.setProperty("swing.plaf.metal.userFont", "Verdana");
				System.setProperty("swing.boldMetal", "false");
				MetalLookAndFeel.setCurrentTheme(new MyDefaults());
				UIManager.setLookAndFeel(UIManager
						.getCrossPlatformLookAndFeelClassName());
			} else if (LOOK != LookAndFeel.jgoodies) {
				synthetica();
			}
			LookAndFeelFactory.installJideExtension(4);
			assert useThreadChecking();
			renderingWatch.report("init-UI Constants", false);

			// These antialiasing properties are set after the look and feel is installed.
			System.setProperty("awt.useSystemAAFontSettings", "lcd");
			System.setProperty("swing.aatext", "true");
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}

	}

	private void synthetica() {
		try {
			renderingWatch.mark();
			// The license info and key entries must be in UIManager before the Synthetica look and
			// feel is installed below.
			UIManager.put("Synthetica.license.info",
					new String[] { "Licensee=Sample Holdings Ltd",
							"LicenseRegistrationNumber=LICENSE-REGISTRATION-NUMBER",
							"Product=Synthetica", "LicenseType=Small Business License",
							"ExpireDate=--.--.----", "MaxVersion=2.999.999" });
			UIManager.put("Synthetica.license.key",
					"SYNTHETICA-LICENSE-KEY");
			UIManager.put("Synthetica.font.respectSystemDPI", false);

			UIManager.put("SyntheticaAddons.license.info", new String[] {
					"Licensee=Sample Holdings Ltd",
					"LicenseRegistrationNumb er=LICENSE-REGISTRATION-NUMBER", "Product=SyntheticaAddons",
					"LicenseType=Small Business License", "ExpireDate=--.--.----",
					"MaxVersion=1.999.999" });
			UIManager
					.put("SyntheticaAddons.license.key",
							"SYNTHETICA-ADDONS-LICENSE-KEY");

			renderingWatch.report("start-synthetica", false);
			// Window decoration is turned off both through the API call and through the UIManager
			// key, and windows are marked non-opaque.
			SyntheticaLookAndFeel.setWindowsDecorated(false);
			UIManager.put("Synthetica.window.decoration", false);
			UIManager.put("Synthetica.window.opaque", false);

			String name = UIManager.getLookAndFeel().getName();
			// Installs MySynthetica, and registers the JIDE initializer and customizer, only when
			// the current look and feel's name does not contain "synthetica". An existing
			// Synthetica setup is left alone.
			if (!name.toLowerCase().contains("synthetica")) {
				SyntheticaLookAndFeel.setLookAndFeel(MySynthetica.class.getName(),
						true, true);
				LookAndFeelFactory.addUIDefaultsInitializer(new SyntheticaInitializer());
				LookAndFeelFactory.addUIDefaultsCustomizer(new SyntheticaCustomizer());
				renderingWatch.report("end-synthetica", false);
			} else {
				Log.info("Synthetica already set up-skipping");
			}

		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private void nimbus() {
		// This painter draws nothing. It is used below to remove border painting from formatted
		// text fields and scroll panes.
		Painter dummy = new Painter() {

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
			}

			public String toString() {
				return "dummy painter";
			}
		};
		try {
			UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager
					.getInstalledLookAndFeels();
			for (UIManager.LookAndFeelInfo info : installedLookAndFeels) {
				// The "control" colour is put before Nimbus is installed. If Nimbus is not
				// installed on this JVM, the current look and feel stays, but the keys below are
				// still set.
				if ("Nimbus".equals(info.getName())) {
					UIManager.put("control", Color.white);
					UIManager.setLookAndFeel(info.getClassName());
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}

		Color geeen = Color.decode("#39698a");
		// Selected, focused, and selected-and-focused button backgrounds are derived from the base
		// colour with factors .5, .6 and .7.
		ui("JideButton.selectedBackground", ColorUtils.getDerivedColor(geeen, .5f));
		ui("JideButton.focusedBackground", ColorUtils.getDerivedColor(geeen, .6f));
		ui("JideButton.selectedAndFocusedBackground",
				ColorUtils.getDerivedColor(geeen, .7f));
		ui("JideButton.background", geeen);
		renderingWatch.report("init-jide extention", false);

		UIManager.put("DockableFrame.activeTitleForeground", Color.white);
		UIManager.put("DockableFrame.inactiveTitleForeground", Color.white);

		ui("MenuItem.shadowWidth", 20);
		ui("MenuItem.shadowColor", new ColorUIResource(Color.white));

		ui("Tree.selectionBackground", Color.WHITE);
		ui("Tree.rendererFillBackground", false);

		ui("FormattedTextField[Enabled].borderPainter", dummy);
		ui("FormattedTextField[Focused].borderPainter", dummy);
		ui("ScrollPane[Enabled].borderPainter", dummy);

		
		ui("TitledBorder.position", TitledBorder.TOP);
		// The alert colour and the info colour are set to the same value.
		ui("nimbusAlertYellow", Color.decode("#FDFFF0"));
		ui("info", Color.decode("#FDFFF0"));

	}

	/**
	 * Installed by class name in synthetica, so it is a public static nested class with a public
	 * no-argument constructor that reflection can call.
	 */
	public static class MySynthetica extends SyntheticaStandardLookAndFeel {

		public MySynthetica() throws ParseException {
			super();
		}
	}

	/**
	 * Used unchanged as the Metal theme for the nativelook choice.
	 */
	public class MyDefaults extends OceanTheme {

	}
}
