/*
 * Manages the Swing view of one page through its lifecycle: display, render, suspend, restore and
 * teardown, with the static globals on S (frame, root, docker, tips) as the shared state. display
 * builds the docker, menu bar and frame, makes this view S.root, then doWizard leads to
 * afterWizard. afterWizard renders what needs no data, shows the initial docks and starts a worker
 * that waits on the data service; renderAfterData then renders with data, fills the toolbar and
 * marks the page rendered. mothBallPage and doRestorePage suspend and bring back a live view, and
 * doKill ends it for good. Server updates are gated by the preparingUpdate flag through
 * shouldStart, setPreparingUpdate and maybeUpdate.
 */
package eye.swing;

import eye.page.stock.HoldingPage;
import eye.page.stock.NavTreeVodel;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeWindowMenu;
import eye.swing.stock.NavTreeView;
import eye.swing.strack.EyeToolBar;
import eye.swing.widget.EyePanel;
import eye.util.FileUtil;
import eye.util.LoginEx;
import eye.util.StopWatch;
import eye.util.charactoristic.Cancelable;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public abstract class PageView<P extends PageVodel> extends AbstractView<P> implements VodelRefreshEvent.VodelRefreshHandler {


  public Docker docker;
  public EyeDock home;
  public ConciergeView concierge;
  public EqMenuBar bar;
  /**
   * Set only by doKill; doRestorePage asserts it is still false.
   */
  private boolean dead;
  public EyeToolBar toolBar;
  public StopWatch watch = new StopWatch("PageView", false);
  /**
   * Timers are stopped by cancelWorkers but kept in the list, so doRestorePage can restart them
   * after a mothball.
   */
  public List<Timer> timers = new ArrayList<Timer>();
  /**
   * PageWorker instances add themselves here when they start and remove themselves when done;
   * cancelWorkers cancels and empties the list.
   */
  public List<Cancelable> workers = new ArrayList<Cancelable>();
  private List<Runnable> mothBallListeners = new ArrayList<Runnable>();
  /**
   * True from a successful shouldStart until setPreparingUpdate(false); while true, maybeUpdate
   * and further shouldStart calls do nothing.
   */
  private boolean preparingUpdate;
  public boolean waiting;

  /**
   * Holds the clock time at which preparingUpdate last went from false to true.
   */
  public long lastUpdateTime;

  public PageView() {
    setUI(Colors.Page.backgroundUI.copy());
    setOpaque(true);
    setFocusable(true);
    addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
        Log.fine("Focus gained on PageView", "focus");
      }

      @Override
      public void focusLost(FocusEvent e) {

      }
    });
  }

  public void addMothBallListener(Runnable l) {
    mothBallListeners.add(l);
  }

  public final void addTimer(Timer t) {
    timers.add(t);
  }

  public void addToolBar(final EyeToolBar tool) {
  }

  public void afterWizard() {
    // can render before anything downloaded e.g. spinners
    try {
      // A page that is no longer current stops here, with nothing rendered.
      if (!vodel.isCurrent()) {
        return;
      }

      assert vodel.isLive();

      S.docker.mgr.showFrame("Results", true);

      doRenderBeforeData();
      assert vodel.isLive() : vodel + " is no longer live";

      createHeader();

      watch.report("rendered children");

      safeSetContentPane(this);

      updateIcon();
      S.frame.setJMenuBar(bar);

      S.frame.getRootPane().doLayout();

      S.docker.mgr.resetToDefault();

      // The page's initial docks come as one space-separated string: for "a b" the docks a and b
      // are shown in that order.
      for (String dockName : Env.getPage().getInitialDocks().split(" ")) {
        S.docker.showFrame(dockName);
      }

      watch.report("docker config ready:" + isAllDataReady());

      Log.config("Waiting for data", "control.flow");

    } catch (Throwable t) {
      if (t instanceof LoginEx) {
        throw ((LoginEx) t);
      }
      Log.severe(t);
      reload(true);
      return;
    }

    // Rendering with data runs only after waitingFor returns, in done; a throwable during the wait
    // also triggers an async reload.
    new EyeWorker() {

      @Override
      protected void doInBackground() {
        waitingFor();
      }

      @Override
      protected void done() {
        Log.config("Finished waiting for data " + Env.getPage().errorOnLoad, "control.flow");
        renderAfterData();
      }

      @Override
      protected void handleThrowable(Throwable throwable) {
        Log.severe(throwable);
        reload(true);
      }
    }.execute();

  }

  public void cancelWorkers() {
    // Each worker is cancelled before the list is cleared, and the page's pending requests in Env
    // are cancelled last.
    for (int i = 0; i < workers.size(); i++) {
      Log.fine("cancel " + workers.get(i), "control.flow");
      workers.get(i).cancel();
    }
    workers.clear();
    Log.fine("cleared all workers", "control.flow");
    for (Timer timer : timers) {
      timer.stop();
    }
    Log.fine("stopped all timers", "control.flow");
    Env.get().cancelPageRequests();
    Log.fine("canceld page request", "control.flow");

  }

  public void customizePopupMenu(JPopupMenu popup, final EyeDock dock) {
    popup.removeAll();
    // subclass can add to but must remove
  }

  @Override
  public final void display() {
    doDisplay();
  }

  /**
   * Must run on the event thread. The docker, widget and frame cleanup runs only while S.docker is
   * set; dead is set before the workers are cancelled, and doNullifyFields runs last.
   */
  public void doKill() {
    assert SwingUtilities.isEventDispatchThread();
    S.hideDialogs();
    if (S.docker != null) {
      S.docker.kill();
      Log.fine("killed docker" + S.root, "control.flow");
      if (vodel != null) {
        ((PageVodel) vodel).clearWidget();
        Log.fine("clear widget", "control.flow");
      }
      S.resetConstants();
      S.frame.getGlassPane().setVisible(false);
    }
    dead = true;
    cancelWorkers();
    Log.fine("canceld workers" + S.root, "control.flow");
    docker = null;

    concierge = null;
    bar = null;
    home = null;
    clearGlobals();
    doNullifyFields();

    Log.fine("finished do kill" + S.root, "control.flow");

  }

  /**
   * Brings back a mothballed page. It requires that S.root is null, that this view's vodel is the
   * current page and that the view is not dead. S.docker is set before restore is called on it,
   * and S.root is set back to this view.
   */
  public void doRestorePage() {

    Log.config("Start restore page", "control.flow");
    assert S.root == null;
    assert Env.getPage() == vodel;
    assert !dead;
    S.resetConstants();
    S.docker = docker;
    S.frame.setContentPane(this);
    S.docker.restore();
    S.root = this;
    S.frame.setJMenuBar(bar);
    bar.setSize(400, 20);
    S.frame.repaint();
    S.frame.invalidate();

    if (concierge != null) {
      concierge.restore();
    }

    assert !isDead();
    // The global navigation tree widget is put back into the home dock, because clearGlobals
    // mothballed it when the page was suspended.
    final NavTreeView nav = (NavTreeView) Env.ensureGlobal(NavTreeVodel.class).getWidget();
    home.setContentPane(nav);
    updateIcon();
    if (S.frame.getGlassPane() != null) {
      S.frame.getGlassPane().setVisible(false);
    }
    S.root.setOpaque(true);
    for (Timer t : timers) {
      t.restart();
    }
  }

  public void doWaitingForServer(ServerWorker worker) {
    // The LazyAction sets the wait cursor and the waiting flag; setPreparingUpdate(false) later
    // clears both.
    new LazyAction() {

      @Override
      public void run() {
        Cursor c = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        S.root.setCursor(c);
        waiting = true;
      }
    };

    worker.execute();
  }

  public String getIcon() {
    return null;

  }

  public boolean isDead() {
    return dead;
  }

  public boolean isPreparingUpdate() {
    return preparingUpdate;
  }

  public void launch(String target) {
  }

  public void maybeUpdate() {
    // Updates apply only to a rendered page.
    if (vodel == null || !((PageVodel) vodel).isRendered()) {
      return;
    }
    if (vodel.isCurrent()) {
      // An update is suppressed while one is being prepared, after a load error, when the page is
      // not out of date, or when validate returns a message; otherwise a soft updatePage runs.
      if (isPreparingUpdate() || ((PageVodel) vodel).errorOnLoad || !((PageVodel) vodel).isOutOfDate() || ((PageVodel) vodel).validate() != null) {
        Log.config("supressed because preparing=" + isPreparingUpdate() + " error="
                + ((PageVodel) vodel).errorOnLoad + " outOfDate:" + ((PageVodel) vodel).isOutOfDate(), "server.update");
      } else {
        updatePage(false);
      }
    }
  }

  /**
   * Suspends this page so that doRestorePage can bring it back. It must run on the event thread,
   * before any kill. Listeners run before workers are cancelled. Setting S.root to null meets
   * doRestorePage's precondition.
   */
  public void mothBallPage() {

    assert SwingUtilities.isEventDispatchThread();
    assert docker != null;
    assert !dead;

    if (S.tip != null) {
      S.tip.hide();
      S.tip = null;
    }

    for (Runnable l : mothBallListeners) {
      l.run();
    }

    cancelWorkers();
    S.hideDialogs();
    S.docker.mothball();
    clearGlobals();
    S.root = null;
  }

  @Override
  public final void onRefresh(VodelRefreshEvent event) {
    // The property name is compared by reference with the DATA constant, so only that exact
    // instance triggers onUpdate.
    if (event.propName == VodelRefreshEvent.DATA) {
      onUpdate();
    }
  }

  public void onTabSwitch(EyeDock oldDock, EyeDock newDock) {
    newDock.init();
    newDock.focusOnDefault();
  }

  public void reload(boolean async) {
    final PageVodel vodel = (PageVodel) this.vodel;
    // With no vodel there is nothing to reload, so the holding page runs instead.
    if (vodel == null) {
      new HoldingPage().run();
      return;
    }
    assert vodel != null;
    if (async) {
      // The async reload runs vodel.reload(true) on the service executor, off the calling thread.
      ServiceEnv.submit(new Runnable() {
        @Override
        public void run() {
          vodel.reload(true);
        }
      });
    } else {
      vodel.reload(false);
    }
  }

  public void report(Throwable throwable) {
    SwingRenderingService.get().report(throwable);
  }

  @Override
  public void requestFocus() {
    Log.fine("Request focus on PageView", "focus");
    super.requestFocus();
  }

  @Override
  public void setCursor(Cursor cursor) {
    super.setCursor(cursor);
    // The toolbar gets the same cursor, so the wait cursor also covers the header.
    if (toolBar != null) {
      toolBar.setCursor(cursor);
    }
  }

  public void setPreparingUpdate(boolean preparingUpdate) {
    // Acts only on a real change. Going to true records the time and stops S.updateTimer; going to
    // false clears the waiting flag and resets the cursor.
    if (preparingUpdate != this.preparingUpdate) {
      if (preparingUpdate) {
        Log.config("Preparing update", "server.update");
        lastUpdateTime = System.currentTimeMillis();
        S.updateTimer.stop();
      } else {
        waiting = false;
        setCursor(null);
        Log.config("Finished preparing update ", "server.update");
      }
      this.preparingUpdate = preparingUpdate;
    }
  }

  public void setTitle(String title) {
    // The title is built from its parts joined by "-". Outside production with flavor f, a ready
    // user u and title t, it becomes "Equities Lab-f-u-t"; in production with a null title it
    // stays "Equities Lab".
    String fullTitle = "Equities Lab";
    if (!Env.getConnectionService().isProd()) {
      fullTitle += "-" + Env.getConnectionService().getFlavor();
      if (AuthService.get().isReady()) {
        String userName = AuthService.get().getUserName();
        if (userName != null) {
          fullTitle += "-" + userName;
        }
      }
    }
    if (title != null) {
      fullTitle += "-" + title;
    }

    S.frame.setTitle(fullTitle);
    // On a Mac the application menu name is set to the same title.
    if (FileUtil.isMac()) {
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", fullTitle);
    }
  }

  /**
   * Returns true only when validation passes, and then leaves preparingUpdate true for the caller
   * to clear. Every other path resets the flag. A validation message is reported only when force
   * is true.
   */
  public boolean shouldStart(boolean force) {
    if (isPreparingUpdate()) {
      return false;
    }
    setPreparingUpdate(true);
    if (S.setEditor(null) || S.isFinishing()) {
      String msg = ((PageVodel) vodel).validate();
      if (msg != null) {
        if (force) {
          report(msg);
        }
      } else {
        return true;
      }
    }
    setPreparingUpdate(false);
    return false;
  }

  public void showMessage(final String msg) {
    EyePanel p = new EyePanel();
    p.setUI(Colors.Page.backgroundUI.copy());
    p.add(new JLabel(msg));
    // Must be called off the UI thread, as the assertion checks.
    assert ServiceEnv.assertNotUIThread();
    S.frame.setContentPane(p);
  }

  @Override
  public String toString() {
    return vodel + " view ";
  }

  public void updatePage(boolean hard) {
    // DO NOT SET PREPARING TO TRUE BEFORE
  }

  protected void addMenuBarItems(EqMenuBar menuBar) {
    // subclass can add items
  }



  /**
   * Mothballs the widget of each global vodel that has one, so global widgets are detached
   * whenever the page is killed or suspended.
   */
  protected void clearGlobals() {
    for (Vodel v : Env.globals) {
      AbstractView w = (AbstractView) v.getWidget();
      if (w != null) {
        w.mothBall();
      }
    }
  }

  protected Docker createDocker() {
    return new Docker(this);
  }

  @SuppressWarnings("boxing")
  protected void createFrame() {

    S.frame = new DockerFrame();

    S.frame.setFocusable(false);
    S.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setupFrameEvents();

    // The logo is supplied at several sizes; the 32x32 icon is scaled down from the 40-pixel
    // image.
    ImageIcon big = ImageUtil.getIcon("lib/images/logo/40x.png");
    ImageIcon smallBmp = ImageUtil.getIcon("lib/images/logo/20x.bmp");
    ImageIcon gif = ImageUtil.getIcon("lib/images/logo/16x.gif");

    ImageIcon midSized = ImageUtil.getScaledIcon("lib/images/logo/40x.png", 32, 32);
    ImageIcon small = ImageUtil.getIcon("lib/images/logo/16x.png");

    S.frame.setIconImages(ListUtil.create(big.getImage(), midSized.getImage(), small.getImage(), gif.getImage(), smallBmp.getImage()));
    S.frame.showFrame();

  }

  protected void createScaffold() {

  }

  protected void doAfterRender() {
    // subclass can do more stuff after page is rendered but must
    // gaurd agains page already killed or killed while doing redner
  }

  protected final void doAfterSave() {

  }

  protected void doNullifyFields() {
    docker = null;
    home = null;
    concierge = null;
    bar = null;
    toolBar = null;
    // The lists are replaced, not cleared, so a dead view no longer refers to its old timers,
    // workers or listeners.
    timers = ListUtil.EMPTY_LIST;
    workers = ListUtil.EMPTY_LIST;
    mothBallListeners = ListUtil.EMPTY_LIST;

  }

  protected abstract void doRenderBeforeData();

  protected abstract void doRenderWithData();

  protected void doWizard() {
    afterWizard();
  }

  protected boolean isAllDataReady() {
    return Env.getDataService().isReady();
  }

  protected void onActionKey(int keyCode) {
  }

  protected void onUpdate() {
    // subclass can prepare stuff
    // launch thread
    // and only update if updating
  }

  protected void populateToolbar() {
    BreadCrumbsVodel crumbs = Env.getPage().crumbs;
    if (crumbs.isVisible()) {
      JPanel panel = (JPanel) renderChild(crumbs);

      panel.setOpaque(false);
      panel.setBackground(null);
      toolBar.add(panel, new CC().alignX("left"));

    }

    addToolBar(toolBar);

  }

  protected void safeSetContentPane(JPanel p) {
    try {
      // If setting the content pane throws, the frame is disposed and rebuilt, and S.root, not p,
      // is installed in the new one.
      S.frame.setContentPane(p);
    } catch (Throwable e) {
      // try recreating frame
      Log.warning(e);

      S.frame.setLayeredPane(new JLayeredPane());
      S.frame.setVisible(false);
      S.frame.dispose();
      createFrame();
      S.frame.setContentPane(S.root);

    }

  }

  protected void waitingFor() {
    // The default wait calls ready() on the data service; subclasses can wait for more.
    Env.getDataService().ready();
  }

  private void createHeader() {
    toolBar = new EyeToolBar(new LC().fillX().flowX().alignX("right").gridGap("0", "0").insets("0 0 0 0").noVisualPadding());
    toolBar.setBackground(Colors.transparent);
    toolBar.setOpaque(false);
    // The header takes the NORTH slot of the BorderLayout that doDisplay installs.
    add(toolBar, BorderLayout.NORTH);
  }

  private void doDisplay() {

    // Requires a live page with a label, no current root and no current docker, so any previous
    // page must be mothballed or killed first.
    assert ((PageVodel) getVodel()).isLive() : getVodel() + " should be live";
    assert ((PageVodel) getVodel()).getLabel() != null : ((PageVodel) getVodel()).getClass().getSimpleName() + " should have a label";
    S.closeTip();



    assert S.root == null;
    setLayout(new BorderLayout());

    assert S.docker == null;
    createScaffold();
    final Docker docker = createDocker();
    watch.report("inited docker");
    // The docker is published on S before the menu bar is built, and the frame is created only the
    // first time.
    S.docker = docker;

    bar = new EqMenuBar(this);

    if (S.frame == null) {
      createFrame();
    }

    S.root = this;
    watch.report("inited root frame");

    S.root.docker = S.docker;
    S.root.bar = bar;
    bar.setOpaque(true);

    addMenuBarItems(bar);
    EyeWindowMenu windowMenu = new EyeWindowMenu(this);
    bar.add(windowMenu);

    doWizard();
  }

  private void renderAfterData() {

    watch.report("finished getting data");
    // After a load error the data render is skipped, but the title, menu bar, toolbar and rendered
    // flag are still set, so maybeUpdate can run later.
    if (!Env.getPage().errorOnLoad) {
      doRenderWithData();
      watch.report("rendered with data");
    } else {
      Log.warning("error on load page " + this);
    }
    setTitle(null);
    S.root.bar.doRenderWithData();

    populateToolbar();
    S.refresh();
    ((PageVodel) vodel).setRendered(true);
    watch.report("completed render");

    new LazyAction() {

      @Override
      public void run() {
        // doAfterRender runs only if the page loaded without error and is still live.
        if (!Env.getPage().errorOnLoad && Env.getPage().isLive()) {
          doAfterRender();

        }

      }
    };
    // focus the active dock once everything else is rendered
    if (S.docker.getActiveFrame() != null) {
      S.docker.getActiveFrame().focusOnDefault();
    }

  }

  private void setupFrameEvents() {
    EyeGlobalEventListener.init();

  }

  private void updateIcon() {

  }

}
