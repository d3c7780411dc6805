/*
 * Extends the account data service with signal and macro-save tasks for editor pages. A signal for
 * a ticker-table row is resolved on the caller's thread into watchlist, ticker and pick ids, then
 * processed lazily under the signal lock. Saving a macro first gathers every variable root
 * reachable from the formula. It then lazily serializes them to YAML, autosaves, puts the data to
 * the page's control path and refreshes navigation. When POPULATE_DEBUG is on, update records can
 * come from cached response files.
 */
package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.StrategyDatum;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditorDataService<E extends EditorPage> extends
        HasAccountDataService<E> {

    public static final String TASK_SAVE_MACRO = "saveMacro";
    public static final String TASK_SIGNAL = "signal";
    /**
     * When true, getUpdateRecord first looks for a saved response file in the log directory; each
     * new instance resets it to false.
     */
    public static boolean POPULATE_DEBUG;

    public EditorDataService() {
        POPULATE_DEBUG = false;
    }

    public static EditorDataService get() {
        return (EditorDataService) Env.getDataService();
    }

    @Override
    public void addLocks() {
        super.addLocks();
        new EyeService.MyLock(TASK_SIGNAL);
        new EyeService.MyLock(TASK_SAVE_MACRO);
    }

    /**
     * Collects ticker ids in list order and sends them under "tickers", with the name as the
     * record label; duplicates are kept.
     */
    public void ensureWatchlist(String name, List<TickerService.Ticker> value) {
        EyeRecord data = new EyeRecord();
        List<Object> ids = new ArrayList<Object>();
        for (TickerService.Ticker t : value) {
            ids.add(t.getId());
        }
        data.set("tickers", ids);
        data.setLabel(name);
        doEagerAction("ensureWatchlist", data, null);
    }

    public EyeRecord getBacktestAsOf(long backtestId, Date date) {
        Map<String, String> params = createParams();
        // The id is sent as a decimal string and the date in the server date format.
        params.put("id", backtestId + "");
        params.put("date", DateUtil.serverFormat.format(date));
        // Sets the static flag that suppresses the HttpConnectionService event-thread warning
        // before fetching.
        HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
        EyeRecord record = getUpdateRecord(null, params, root
                + "backtestAsOf");
        return record;
    }

    public final EyeRecord getRecord(EyeRef ref) {
        return getRecord(ref.getType(), ref.getRecordId());
    }

    public EyeRecord getRecord(String dataType, long id) {
        Map<String, String> params = createParams();
        params.put("dataType", dataType);
        params.put("id", id + "");
        // Synchronous fetch of one record by type and id from the getRecord endpoint.
        return connection.get(root + "getRecord", params);
    }

    /**
     * Queues a signal for the given row of the ticker table. The row is
     * expected to exist already; if it does not, an assertion error is raised
     * (when assertions are enabled) and the signal is dropped.
     */
    public void processLazySignal(final Object rowId, final Signal signal) {
        HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
        final EyeTable table = page.tickers.getTickerTable();
        if (table.getRowById(rowId) == null) {
            assert false : "rowIndex should exist:" + rowId + " max one is " + table.getRowCount();
            return;
        }
        // These lookups happen now, on the caller's thread, so the lazy task uses the row's values
        // as they were when it was queued.
        final String tickerId = (String) table.getValueById(rowId, "TickerId");
        final TickerService.Ticker ticker = TickerService.get().getTickerById(tickerId);
        // On a holding page the watchlist comes from the row's "Watchlist" column; otherwise the
        // page's own record id is used.
        final Long watchlistId = getWatchlistId(table, rowId);
        final Long pickId = (Long) table.getValueById(rowId, "PickId");
        runLazy(TASK_SIGNAL, new Runnable() {

            @Override
            public void run() {
                processSignal(watchlistId, signal, tickerId, ticker.getSymbol(), pickId);
            }

            @Override
            public String toString() {
                return signal + " for ticker " + ticker + " and " + pickId;
            }
        });

    }

    public String requestIndicator(String msg, Date date1, Date date2) {
        return null;
    }

    public final void saveMacro(final String label, final String description,
                                final RootTermVodel root) {
        // roots collects each reachable root once, in visit order, while bfs holds the roots still
        // to visit.
        final List<RootTermVodel> roots = new ArrayList<RootTermVodel>();
        Set<RootTermVodel> bfs = new HashSet<RootTermVodel>();
        bfs.add(root);
        // The set de-duplicates roots reached more than once. Roots already removed could be
        // re-added, so roots already collected are skipped.
        while (!bfs.isEmpty()) {
            // Each pass takes any pending root, queues the roots of the terms its leaves
            // reference, then moves it to roots. Example: root A references var root B, whose leaf
            // references A. Visiting A adds B; visiting B skips A because it is already in roots,
            // leaving [A, B].
            RootTermVodel next = bfs.iterator().next();
            for (ValueTermVodel leaf : next.getLeaves()) {
                Object value = leaf.getValue();
                if (value instanceof TermVodel) {
                    TermVodel term = (TermVodel) value;
                    // A referenced term whose root is not a variable root aborts the save with a
                    // UserException before anything is queued.
                    if (!term.getRootTerm().isVarRoot()) {
                        throw new UserException("Cannot save " + label
                                + " because the variable " + term.getName()
                                + " is referenced within the formula but"
                                + " defined outside a variable", true);
                    }
                    if (!roots.contains(term.getRootTerm())) {
                        bfs.add(term.getRootTerm());
                    }
                }
            }
            bfs.remove(next);
            roots.add(next);
        }
        runLazy(TASK_SAVE_MACRO, new Runnable() {
            @Override
            public void run() {
                // The name sent to the server is the Java normal form of the label, while the
                // label and description go into the record.
                String name = StringUtil.javaNormalForm(label);
                EyeRecord record = new EyeRecord();
                record.set("label", label);
                record.set("description", description);
                Map<String, String> params = createParams();
                params.put("name", name);
                EditorPage page = (EditorPage) Env.getPage();
                StrategyDatum.saveRootTerms(record, new ArrayList<TermVodel>(roots));
                String data = ConnectionService.getYaml().dumpRecord(record);
                // The YAML is autosaved as "Formula" before the put. Afterwards the nav tools are
                // flagged and updated.
                autosave(data, "Formula");
                String path = page.dataPath + "Control/saveMacro";
                connection.put(path, data, params);
                NavService.get().toolsNeedsUpdate = true;
                NavService.get().update();
            }
        });
    }

    @Override
    protected EyeRecord getUpdateRecord(String data,
                                        Map<String, String> local, String task) {
        if (POPULATE_DEBUG) {
            // The cache file name is the task's action plus "_response.yyml.txt" under the log
            // directory's server folder. A missing file is logged and falls through to the normal
            // request.
            String fileName = Log.loggingDir.getAbsolutePath() + "/server/"
                    + HttpConnectionService.getAction(task) + "_response.yyml.txt";
            if (new File(fileName).exists()) {
                Log.info("Using cached version of " + task, "server");
                return EyeRecord.load(new File(fileName));
            }
            Log.info("Could not find " + task, "server");
        }
        return super.getUpdateRecord(data, local, task);
    }

    private long getWatchlistId(EyeTable source, Object rowId) {
        if (Env.getPage() instanceof HoldingPage) {
            return ((Number) source.getValueById(rowId, "Watchlist")).longValue();
        } else {
            return Env.getPage().getRecordId();
        }
    }
}
