/*
 * Holds the client's per-page context: one static current Env points at the active page, its
 * services (data, connection, rendering, naming, op) and a name map of that page's vodels, while a
 * static map of global vodels survives page changes. setPage and createEnv switch pages: the old
 * page is killed or mothballed on the rendering thread, then a new Env is configured, connection
 * and auth are started and checked, and the remaining services are started. Name lookups try the
 * page map before the globals. Errors pass through doReport and doAdminReport, which swallow
 * Interupt, show UserException to the user and send everything else to the admin report.
 */
package eye.vodel.page;

import eye.client.service.ClientAuthService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.NamedMap;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.service.DataService;
import eye.vodel.service.MockDataService;
import eye.vodel.service.PageService;
import eye.vodel.service.RenderingService;
import eye.vodel.service.naming.NamingService;
import eye.vodel.term.OpService;

import java.awt.datatransfer.DataFlavor;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * Client side Context service combining multiple EyeServices.
 */
public class Env extends ServiceEnv {

    /**
     * Vodels shared across pages, keyed by name; clear() kills them and swaps in a fresh map.
     */
    public static NamedMap<Vodel> globals = new NamedMap<Vodel>();
    /**
     * The current context that every static accessor reads; createEnv and setPage replace it,
     * mothballPage sets it to null and close swaps in an empty Env.
     */
    private static Env instance = new Env();

    /**
     * When non-null, doReport prints the stack trace of any exception whose message contains this
     * text; null turns the check off.
     */
    private static String WHERE_IS_MESSAGE_FROM = null;

    /**
     * add to global vodels map. Best to do this during loading, or on a UI
     * thread.
     */
    public static void addGlobal(Vodel vodel) {
        assert vodel.getName() != null;
        // Drops any page-local vodel of the same name first, so get(name), which tries the page
        // map before the globals, resolves to this global.
        instance.env.remove(vodel.getName());
        globals.put(vodel);
        vodel.global = true;
        vodel.setLocal(false);
        vodel.normalize();
    }

    public static void adminReport(String msg, Throwable t) {
        // Wraps the message and cause in a UserException before handing it to the shared admin
        // report.
        ServiceEnv.adminReport(new UserException(msg, t));
    }

    /**
     * Remove the current page and contents from the conversation.
     */
    public static void cleanupPage() {
        if (instance == null || instance.page == null) {
            return;
        }
        // The kill or mothball runs on the rendering thread because it goes through the rendering
        // service's page teardown.
        if (instance.page != null) {
            Log.config("Removing " + instance.page, "control.flow");
            Env.getRenderingService().runOnRenderingThread(new Runnable() {
                @Override
                public void run() {
                    // Only an ordinary page is killed; a slave page or a HoldingPage is mothballed
                    // instead and stays with its Env.
                    if (!instance.page.isSlave() && !(instance.page instanceof HoldingPage)) {
                        instance.killPage();
                    } else {
                        instance.mothballPage();
                    }
                }

            }, true);
        }
    }

    public static void clear() {
        ServiceUtil.clearGlobalServices();
        try {
            // The flag is raised only for this loop so global vodels may be killed; the finally
            // block lowers it and replaces the map even if a kill throws.
            Vodel.CAN_KILL_GLOBAL = true;
            for (Vodel vodel : globals.values()) {
                vodel.kill(true);
            }
        } finally {
            Vodel.CAN_KILL_GLOBAL = false;
            globals = new NamedMap<Vodel>();
        }
    }

    /**
     * loads up the environment services
     */
    public static void createEnv(PageVodel page) {
        // A fresh Env per page; its services are attached when page.conf runs below.
        Env env = new Env();
        // flavor that is not treated as a serialized object type
        ControlTreeVodel.flavor = new DataFlavor(ControlNode.class, "ControlNode") {
            @Override
            public boolean isFlavorSerializedObjectType() {
                return false;
            }
        };

        // Page and Env are linked both ways and made current before conf, so conf and the static
        // getters it calls already see the new context.
        env.page = page;
        page.env = env;
        instance = page.env;
        instance.serviceWatch.reset();
        instance.serviceWatch.setReportThreshold(100L);
        page.conf(env, page.mode);

        // With assertions on, a missing data service fails here; with them off, a MockDataService
        // is put in its place.
        assert getDataService() != null : "Must always have a data server, even if it is a mock one";
        if (getDataService() == null) {
            env.setDataService(new MockDataService());
        }
        instance.serviceWatch.report("configure page", false);

        instance.serviceWatch.report("starting service initialization", false);
        // Global vodels are detached from the previous page's tree so the new page can take them.
        for (Vodel vodel : globals) {
            vodel.removeFromParent();
        }
        setEnv(env);
        ClientAuthService auth = instance.getService(EqClientAuthService.class);
        // Connection must be started before auth, because auth start is checked against a ready
        // connection; any failure in either becomes a LoginEx carrying the failure's message.
        if (!auth.isReady()) {
            // start up here so that we can do user validation.
            try {
                Log.config("Starting validation of auth", "auth");
                getConnectionService().start(instance);
                assert ConnectionService.get().isReady();
                auth.start(instance);
                Log.config("ending validation of auth", "auth");
            } catch (Throwable t) {
                throw new LoginEx(t.getMessage());
            }
            // Without a signed-in user, every page except the LoginPage is refused with a LoginEx
            // that has no message.
            if (!auth.isUserPresent() && !(page instanceof LoginPage)) {
                throw new LoginEx(null);
            }
            // non blocking render service start, once the page is sure to stay: a page that needs
            // a user is replaced by the login page, whose env has no rendering service yet while
            // the replaced page's one would run Styles.init
            ServiceEnv.executor.submit(() -> {
                getRenderingService().start(instance);
            });
        }
        // Remaining services start after auth is settled and the rendering start has been queued.
        env.startServices();
    }

    public static void deregister(Vodel vodel) {
        assert vodel != null : "WidgetVodel can not be null when deregistering it";
        instance.env.remove(vodel);
    }

    /**
     * like getGlobal, but creates and adds the global if it is missing
     */
    public static <X extends Vodel> X ensureGlobal(Class<X> resultClass) {
        // The global's name is the class's simple name with a lower-case first letter, e.g. FooBar
        // gives fooBar, the same rule getGlobal uses.
        String name = StringUtil.lowerCaseFirstLetter(resultClass.getSimpleName());
        Vodel result = globals.get(name);
        if (result == null) {
            try {
                // Needs an accessible no-arg constructor; reflection failures are rethrown wrapped
                // by ExceptionUtil.
                result = resultClass.newInstance();
            } catch (InstantiationException e) {
                throw ExceptionUtil.wrap(e);
            } catch (IllegalAccessException e) {
                throw ExceptionUtil.wrap(e);
            }
            result.setName(name);
            addGlobal(result);
        }
        return (X) result;
    }

    /**
     * Gets the current client context service.
     */
    public static Env get() {
        return instance;
    }

    /**
     * Looks in the page map first, then the globals; the cast is unchecked, so a wrong S shows up
     * as a ClassCastException at the caller.
     */
    public static <S extends Vodel> S get(String name) {
        Vodel weef = instance.env.get(name);
        if (weef == null) {
            weef = globals.get(name);
        }
        return (S) weef;
    }

    public static <S extends Vodel> List<S> getByPrefix(String prefix) {
        return (List<S>) (List) instance.env.getPrefixMatches(prefix);
    }

    public static <S extends ConnectionService> S getConnectionService() {
        return (S) instance.connectionService;
    }

    public static <D extends DataService> D getDataService() {
        return (D) instance.dataService;
    }

    public static <X extends Vodel> X getGlobal(Class<X> resultClass) {
        String name = StringUtil.lowerCaseFirstLetter(resultClass.getSimpleName());
        return (X) globals.get(name);
    }

    /**
     * @return the actual map of all the vodels in the environment. Access only
     *         from Widget Event thread.
     */
    public static NamedMap<Vodel> getMap() {
        return instance.env;
    }

    public static NamingService getNamingService() {
        return instance.namingService;
    }

    public static <P extends PageVodel> P getPage() {
        if (instance == null) {
            return null;
        }
        return (P) instance.page;
    }

    public static int getPageHash() {
        // Zero stands for no live page; ServiceTask stamps from setHash are compared with this
        // value in isRunning.
        if (instance == null || instance.page == null || !instance.page.isLive()) {
            return 0;
        }
        return instance.page.hashCode();
    }

    public static <R extends RenderingService> R getRenderingService() {
        return (R) instance.renderingService;
    }

    public static StopWatch getServiceWatch() {
        return instance.serviceWatch;
    }

    /**
     * @return all the vodels in the environment. Access only from Widget Event
     *         thread.
     */
    public static <S extends Vodel> List<S> getVodels() {
        return (List<S>) (List) instance.env.values();
    }

    public static boolean isEventThread() {
        return SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread();
    }

    public static boolean isRendering() {
        return instance.rendering;
    }

    public static boolean isRunning(int pageHash) {
        Env env = get();
        // A task is still running only if its stamped hash equals the current page's hash and that
        // page is not killed; after a page switch the hashes differ and the task reads false.
        if (env == null || pageHash != getPageHash()) {
            return false;
        } else if (env.page == null || env.page.killed) {
            return false;
        }
        return true;
    }

    public static void kill(String string) {
        Vodel weef = instance.env.get(string);
        if (weef != null) {
            weef.kill(true);
        }
    }

    public static void register(Vodel vodel) {
        // Only non-global vodels go in the page map; globals live in the static map.
        assert !vodel.global;
        instance.env.put(vodel);
    }

    public static Env require() {
        Env env = get();
        if (env == null) {
            throw new IllegalStateException("Sorry, somehow we lost the context of what we were doing");
        }
        return env;
    }

    /**
     * will look in the global and local environment.
     */
    public static <S extends Vodel> S require(String name) {
        // Page map first, then globals.require; the page map's require is reached only when the
        // global lookup also gives null.
        Vodel vodel = instance.env.get(name);
        if (vodel == null) {
            vodel = globals.require(name);
            if (vodel == null) {
                instance.env.require(name);
            }
        }
        return (S) vodel;
    }

    public static void restorePage(PageVodel page) {
        try {
            if (page == null) {
                throw new IllegalStateException("Cannot restore page as page vodel is wrong");
            }
            // A page that was never given an Env is started from scratch by run instead of being
            // restored.
            if (page.env == null) {
                // The restore is actually a whole new page, not a refresh page.
                page.run();
                return;
            }
            // Makes the page's stored Env current again before restoring its state.
            setPage(page);
            page.doRestore();
            // An already rendered page is redrawn by the rendering service; otherwise it is run as
            // if new.
            if (page.isRendered()) {
                instance.renderingService.doRestorePage();
            } else {
                page.run();
            }
        } catch (Throwable e) {
            ServiceEnv.adminReport(e);
            // On any failure the error is reported and navigation recovers: a HoldingPage forces
            // an emergency reset, other pages go home.
            if (page instanceof HoldingPage) {
                NavService.emergencyReset();
            } else {
                NavService.get().goHome();
            }
        }
    }

    public static void setAnonName(Vodel vodel, String name) {
        // The per-prefix counter starts at 1 and is incremented before use, so the first name for
        // prefix x is x_2, the next x_3.
        Integer next = instance.anonomousNamesPerPrefix.get(name);
        if (next == null) {
            next = 1;
        }
        instance.anonomousNamesPerPrefix.put(name, ++next);
        vodel.setName(name + "_" + next);
    }

    public static void setEnv(ServiceEnv env) {
        Log.config("env.setEnv" + env, "control.flow");
        // Only installs the static getter once; the env argument is used just for logging, since
        // the getter always reads the current instance.
        if (ServiceEnv.getter == null) {
            createCallable();
        }
    }

    /**
     * Makes a new page or restores an existing one.
     */
    public static synchronized void setPage(PageVodel page) {
        // Switching to a page with a different Env cleans up the current page first; a cleanup
        // failure is reported, not thrown, so the switch still happens.
        if (instance != null && instance != page.env) {
            assert page != getPage();
            try {
                cleanupPage();
            } catch (Throwable e) {
                ServiceEnv.adminReport(e);
            }
        }
        // No Env yet means a brand-new page, which gets a full createEnv; otherwise its earlier
        // Env simply becomes current.
        if (page.env == null) {
            createEnv(page);
        } else {
            Log.config("env.setPage" + page, "control.flow");
            instance = page.env;
        }
    }

    public static void submit(final Runnable runnable) {
        Log.fine("Sumbitted " + runnable, "control.flow");
        executor.submit(runnable);
    }

    private static synchronized void createCallable() {
        // The getter reads Env.get() each time it is called, so shared service code always gets
        // whichever Env is current then, or null.
        ServiceEnv.getter = new Callable<ServiceEnv>() {

            @Override
            public ServiceEnv call() throws Exception {
                Env env = Env.get();
                if (env == null) {
                    return null;
                }
                return env;
            }

            @Override
            public String toString() {
                return ("Client Env getter");
            }
        };
    }

    private DataService dataService;
    private ConnectionService connectionService;

    /** prefix -> last number used for anonymous names */
    private final HashMap<String, Integer> anonomousNamesPerPrefix = new HashMap<String, Integer>();

    /** name -> Vodel of all for the page */
    private NamedMap<Vodel> env = new NamedMap<Vodel>();
    private OpService opService;
    protected RenderingService renderingService;

    private NamingService namingService;
    /**
     * Package-visible flag returned by isRendering.
     */
    boolean rendering;
    private PageVodel page;

    /** for debugging */
    @Override
    public void addToLog(StringBuilder sb) {
        // Builds a tag like page=type-recordId-label, with the label passed through filename
        // sanitizing.
        if (page != null) {
            sb.append("page=" + page.getType());
            if (page.getRecordId() != null) {
                sb.append("-" + page.getRecordId());
            }
            if (page.getLabel() != null) {
                sb.append("-");
                sb.append(FileUtil.sanitizeFilename(page.getLabel()));
            }
        }
    }

    public void cancelPageRequests() {
        // Only services that are PageService instances are cancelled, then the connection service.
        for (EyeService service : services) {
            if (!(service instanceof PageService)) {
                continue;
            }
            service.cancel();
        }
        if (connectionService != null) {
            connectionService.cancel();
        }
    }

    @Override
    public void close() {
        // No-op without a page; otherwise the page is killed and every service and link to it is
        // dropped.
        if (page == null) {
            return;
        }
        page.kill(true);
        dataService = null;
        renderingService = null;
        namingService = null;
        opService = null;
        connectionService = null;
        page.env = null;
        page = null;
        env.clear();
        env = null;
        super.close();
        // A fresh empty Env replaces the closed one so static accessors still find a non-null
        // instance.
        instance = new Env();
    }

    public boolean contains(String string) {
        // For name abc it checks abc, plot_abc, plot_abc% and plot_abc!.
        return env.get(string) != null || env.get("plot_" + string) != null
                || env.get("plot_" + string + "%") != null || env.get("plot_" + string + "!") != null;
    }

    @Override
    public boolean doAssertNotUIThread() {
        // Returns false, after reporting, when called on either the Swing or the JavaFX event
        // thread.
        if (SwingUtilities.isEventDispatchThread()) {

            ServiceEnv.adminReport("Should not be waiting on event thread for " + this);
            return false;
        }
        // do some javafx specific checks here
        if (Platform.isFxApplicationThread()) {
            ServiceEnv.adminReport("Should not be waiting for services to finish on event thread if at all possible");
            return false;
        }
        return true;
    }

    @Override
    public boolean doIsEventThread() {
        return SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread();
    }

    @Override
    public void emergencyReport(Object msg) {
        renderingService.emergencyReport(msg);
    }

    @Override
    public ConnectionService ensureConnectionService() {
        return getConnectionService();
    }

    @Override
    public Object ensureRef(Long refId, EyeType dataForType) {
        return NavService.get().ensureRef(refId, dataForType);
    }

    @Override
    public String getLabelForId(long id) {
        // Looks the id up in NavService's refs; a missing id gives Missing:id when assertions are
        // off.
        LoadTreeVodel.LoadNode node = NavService.get().refs.get(id);
        if (node == null) {
            assert node != null : id + " should exist";
            return "Missing:" + id;
        } else {
            return "Blacklisted by " + node.getName();
        }
    }

    public OpService getOpService() {
        return opService;
    }

    public <TPageRenderer extends RenderingService> TPageRenderer getPageRenderer() {
        return (TPageRenderer) renderingService;
    }

    /**
     * Marks the current page as dying and has the renderingService kill it.
     */
    public void killPage() {
        Log.config("env.killPage:Start " + page, "control.flow");
        // Does nothing if there is no live page.
        if (page == null || !page.isLive()) {
            return;
        }
        // The page is marked dying before the rendering service tears it down; an Interupt thrown
        // during teardown is not reported.
        page.dying = true;
        try {
            renderingService.doKillPage();
        } catch (Throwable e) {
            if (!(e instanceof Interupt)) {
                adminReport(e);
            }
        }
        Log.config("env.killPage:End " + page, "control.flow");
    }

    public void logOut(boolean clearAuth) {
        Log.config("Log out:Start", "control.flow");
        // The live page is killed before auth and global state are cleared.
        if (page != null && page.isLive()) {
            killPage();
        }
        if (clearAuth) {
            AuthService.get().clear();
        }
        clear();
        Log.config("Log out:Finish", "control.flow");
    }

    /**
     * Mothballs the current page and clears the current instance.
     */
    public void mothballPage() {
        Log.config("env.mothball" + page, "control.flow");
        // Rendering service mothballs the page; the current instance becomes null, which getPage
        // and isRunning check for.
        renderingService.doMothballPage();
        instance = null;
    }

    public void setConnectionService(ConnectionService service) {
        // A connection service already registered in this Env wins; the argument is used only when
        // none is registered.
        ConnectionService registered = (ConnectionService) getService(ConnectionService.class);
        if (registered == null) {
            this.connectionService = service;
            putService(service);
        } else {
            this.connectionService = registered;
        }
    }

    public void setDataService(DataService dataService) {
        // A previous data service is unregistered before the new one is put in.
        if (this.dataService != null) {
            removeService(this.dataService);
        }
        this.dataService = dataService;
        putService(dataService);
    }

    public void setNamingService(NamingService namingService) {
        this.namingService = namingService;
        putService(namingService);
    }

    public void setOpService(OpService opService) {
        // The field keeps whatever ensureService returns for the given op service.
        this.opService = (OpService) ensureService(opService);
    }

    public void setRenderingService(RenderingService renderingService) {
        // A closed rendering service must not be attached.
        assert !renderingService.closed;
        this.renderingService = renderingService;
        putService(renderingService);
    }

    @Override
    public String toString() {
        if (page != null) {
            return "Env for " + page.toString();
        }
        return "Empty Env";
    }

    @Override
    protected Interupt doAdminReport(Throwable mag) {
        // An Interupt passes back unchanged; anything else is logged and wrapped in a new
        // Interupt.
        if (mag instanceof Interupt) {
            return (Interupt) mag;
        }
        Log.warning(mag);

        try {
            // Only debugging accounts see the admin message: an expected UserException shows just
            // its message, anything else its full stack trace.
            if (EqClientAuthService.get().isDebuggingAccount()) {
                if (mag instanceof UserException && ((UserException) mag).expected) {
                    getRenderingService().report(
                            "<HTML><body> <font color='purple'> <h2>Admin message </h2></font><br/>"
                                    + mag.getMessage());
                } else {
                    getRenderingService().report(
                            "<HTML><font color='purple'><h2>Admin message</h2></font><br/>"
                                    + ExceptionUtil.toHTMLWithStackTrace(mag));
                }
            }
        } catch (Throwable t) {
            Log.severe(t);
        }
        return new Interupt(mag);
    }

    @Override
    protected void doNextWaitCheck() {
        assert !doIsEventThread() : "Should not be waiting on event thread";
    }

    @Override
    protected void doReport(Throwable e) {

        if (WHERE_IS_MESSAGE_FROM != null && e.getMessage() != null && e.getMessage().contains(WHERE_IS_MESSAGE_FROM)) {
            System.out.println("#####################  WHERE IS #####################\n"
                    + ExceptionUtil.toStringWithStackTrace(e));
        }

        // Interupt is used for control flow, so it is only logged.
        if (e instanceof Interupt) {
            // just swallow this
            Log.config(e, "control.flow");
            return;
        }

        // UserException messages go straight to the user; other exceptions go to the admin report
        // and the user sees a generic retry message.
        if (e instanceof UserException) {
            renderingService.report(e);
        } else {

            // log all other exceptions
            adminReport(e);
            renderingService.report("Sorry, our client had trouble with your last command. Could you try again?");
        }
    }

    /**
     * Not on server side!
     */
    @Override
    protected int doScale(int size) {
        return Sizes.scale(size);
    }

    @Override
    protected boolean isRunningUI() {
        return true;
    }

    @Override
    protected void setHash(ServiceTask task) {
        // Stamps the task with the current page hash so isRunning can later tell whether its page
        // is still current.
        task.currentHash = getPageHash();
    }
}
