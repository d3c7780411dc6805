/*
 * Keeps the client's copy of the user's stock positions, keyed by ticker id in the inherited map
 * all, and sends the whole set back to the server after each change. Buy and sell orders,
 * brokerage imports and table data all change that map. An import runs in three steps: startImport
 * marks matching positions as removed, importPosition clears the mark and updates each position
 * still held, and finishImportPositions drops any still marked and saves. Each save sends a
 * synchronous request, then refreshes the watch map or page only if the page that asked for the
 * save is still current. When a ticker table is processed, adjustWeights sets each row's weight
 * from its position's value.
 */
package eye.client.service.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.FilterPage;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.WatchMapVodel;
import eye.page.stock.WatchlistPage;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.AbstractOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.service.stock.TickerTable;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientPositionService extends PositionService {
    /**
     * Also registered as a lock in addLocks, and used as the action name for clearPositions.
     */
    private static String TASK_CLEAR_POSITIONS = "PositionControl/clearPositions";

    /**
     * Set to true at the end of adjustWeights and returned by isUpdated; nothing here sets it back
     * to false.
     */
    private boolean updated;

    public Date updatedPrices;
    /**
     * Filled once by ensureOrders and kept for later calls.
     */
    public EyeTable orders;

    /**
     * When true, savePositions still saves to the server but skips every page refresh step after
     * the save.
     */
    public boolean suppressMapUpdate;

    public ClientPositionService() {
        useLazyInit = true;
        globalService = true;
    }

    public static ClientPositionService get() {
        return Env.get().requireService(ClientPositionService.class);
    }

    /**
     * On a holding page the row's own Watchlist_Label column decides; on a watchlist page the
     * page's label decides; on any other page the answer is false.
     */
    @SuppressWarnings("unused")
    public static boolean isPositionWatchlist(TickerTable table, Object[] row) {
        if (Env.getPage() instanceof HoldingPage) {
            return isPositionWatchlist((String) row[table.findColumn("Watchlist_Label")]);
        } else {
            if (Env.getPage() instanceof WatchlistPage) {
                return isPositionWatchlist(Env.getPage().getLabel());
            }
            return false;
        }
    }

    /**
     * An order with a zero price changes no position: it only schedules a refresh and returns
     * null. Otherwise the position is updated right away, while the save and the user message are
     * put off into a LazyAction built with 200.
     */
    public EyePosition buyPosition(final AbstractOrder eyeOrder) {
        ready();
        // The map can still be null if no positions have been loaded yet.
        if (all == null) {
            all = new NamedMap<>();
        }
        if (eyeOrder.getPortfolio() == null) {
            throw new UserException("Please log into your brokerage again, something has gone wrong", false);
        }

        if (eyeOrder.getPrice() == 0.0) {
            new LazyAction() {
                @Override
                public void run() {
                    if (Env.getPage() instanceof HasWatchMapPage) {
                        getMap().refreshData();
                    } else {
                        // Off a watch map page, the parent page is flagged to update when it is
                        // next reloaded.
                        NavService.get().getParentPage().updateOnReload = true;
                    }
                }
            };
            return null;
        }

        final EyePosition position = updatePositionFromOrder(eyeOrder);
        // Only an order dated today sets the current price; an older order leaves the position's
        // price as it was.
        if (DateUtil.isToday(eyeOrder.getDate())) {
            position.setCurPrice(eyeOrder.getPrice());
        }

        new LazyAction(200) {

            @Override
            public void run() {
                // true sends the save down the new-entry path, which restarts the update timer on
                // a watch map page.
                savePositions(true);
                TickerService.Ticker ticker = eyeOrder.getTicker();
                String message = "<HTML>" + eyeOrder.getPositionType().emitBought() + ticker.getHtmlLabel() + ". You have "
                    + (int) eyeOrder.getShares() + " shares valued at " + NumberUtil.formatCash(position.getValue());
                if (BrokerageService.get() instanceof SimBrokerageService) {
                    message += "<br> You now have " + SimBrokerageService.getCashString() + " in buying power";
                }

                Env.getRenderingService().report(message);
            }
        };

        return position;
    }

    /**
     * Sets the portfolio first, because buyPosition throws a UserException when the order has
     * none; the returned position is discarded.
     */
    public void buyPosition(AbstractOrder eyeOrder, String equitiesLab) {
        eyeOrder.setPortfolio(equitiesLab);
        buyPosition(eyeOrder);
    }

    public void clearPositions() {
        ready();
        // The callback runs only after the server finishes the clear; with the simulated brokerage
        // connected, it also asks for portfolioworld/clear.
        ClientConnectionService.get().submitAction(TASK_CLEAR_POSITIONS, this, null, null, new Callback<EyeRecord>() {
            public void call(EyeRecord returned) {
                if (BrokerageService.get() instanceof SimBrokerageService) {
                    if (BrokerageService.get().isConnected()) {
                        ClientConnectionService.get().get("portfolioworld/clear");
                    }
                }
            }
        });
    }

    public void createPending() {
    }

    /**
     * Clears only the local map; nothing is saved, and all must already be non-null.
     */
    public void debugClearPositions() {
        all.clear();
    }

    /**
     * Synchronous PUT to PositionControl/<task>, with the request as YAML or an empty body when
     * request is null; returns the server's reply record.
     */
    public EyeRecord eagerAction(String task, EyeRecord request) {
        String url = "PositionControl/" + task;
        return HttpConnectionService.get().put(url, request != null ? request.toYaml() : null, null);
    }

    public void ensureOrders() {
        if (orders == null) {
            // If the reply holds no orders table, orders stays null and the next call fetches
            // again.
            orders = (EyeTable) eagerAction("getOrders", null).get("orders");
        }
    }

    /**
     * For a simulated label, every still-marked virtual position is removed; otherwise only the
     * still-marked positions whose brokerage equals the label. For example, after startImport("X")
     * marks A and B and importPosition then sees only A, B is removed here.
     */
    public void finishImportPositions(String brokerageLabel) {
        ready();
        boolean isSim = isVirtual(brokerageLabel);
        // remove the positions still marked as removed after the import
        List<EyePosition> original = all.getListCopy();
        for (EyePosition position : original) {
            if (position.removed) {
                boolean remove;
                if (isSim) {
                    remove = position.isVirtual();
                } else {
                    remove = StringUtil.equals(position.getBrokerage(), brokerageLabel);
                }
                if (remove) {
                    all.remove(position);
                }
            }
        }
        // The save goes through the new-entry path even when positions were only removed.
        this.savePositions(true);
    }

    public WatchMapVodel getMap() {
        // The current page must be a HasWatchMapPage, or the cast throws.
        return (WatchMapVodel) (((HasWatchMapPage) Env.getPage())).tickers;
    }

    @Override
    public EyePosition getPosition(String id) {
        if (all != null) {
            EyePosition position = all.get(id);
            if (position != null) {
                // A negative current price (adjustWeights treats -1 as not yet known) hides the
                // position from this lookup.
                if (position.getCurPrice() >= 0) {
                    return position;
                }
            }
        }
        return null;
    }

    /**
     * Does not save; finishImportPositions saves once after all imports. A zero cost basis or a
     * ticker unknown to TickerService returns null without touching the map.
     */
    public EyePosition importPosition(String ticker, int quantityHeld, double costBasis, String brokerageLabel) {
        ready();
        if (costBasis == 0) {
            Log.warning(ticker + " should have a cost, so skipping");
            return null;
        }

        if (all == null) {
            all = new NamedMap<>();
        }

        TickerService.Ticker realTicker = TickerService.get().getTickerByName(ticker);
        if (realTicker == null) {
            Env.getRenderingService().report("Cannot import " + ticker + " as we don't have that ticker in our system");
            return null;
        }

        String id = (realTicker.getId());
        EyePosition curPos = this.all.get(id);

        if (curPos == null) {
            curPos = new EyePosition();
            curPos.setTicker(id);
            // Only a new position gets a start date, so a later import keeps the first date.
            curPos.start = new Date();
            this.all.put(curPos);

        } else {
            // Clearing the mark set by startImport keeps the position when finishImportPositions
            // runs.
            curPos.removed = false;
            if (NumberUtil.equal(curPos.avgCost, costBasis) && curPos.getShares() == quantityHeld
                    && StringUtil.equals(curPos.getBrokerage(), brokerageLabel)) {
                // The early return skips validate, because nothing changed.
                return curPos; // no update needed
            }
        }
        curPos.avgCost = (costBasis);
        curPos.setShares(quantityHeld);
        curPos.setBrokerage(brokerageLabel);
        curPos.validate();
        assert curPos.start != null;
        return curPos;
    }

    @Override
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public void process(TickerTable table) {
        // With no positions loaded, the table is left alone and updated is not set.
        ready();
        if (all == null) {
            return;
        }

        adjustWeights(table);
    }

    @Override
    public void removePosition(String id) {

        // The local map is updated by the superclass first; the table rows and the save follow.
        super.removePosition(id);

        if (Env.getPage() instanceof HoldingPage) {
            TickerTable table = getMap().getTickerTable();
            // remove id
            int posCol = table.findColumn(TickerService.ROW_ID);
            List<Object[]> rows = table.getByTicker(id);
            for (Object[] row : rows) {
                Object rowId = row[posCol];
                config("removed row " + ArrayUtil.toString(row));
                if (this.isPositionWatchlist(table, row)) {
                    if (!(Env.getPage() instanceof HoldingPage)) {
                        ((WatchlistPage) Env.getPage()).whitelist
                                .removeValue(TickerService.get().getTickerById(id));
                    }
                }
                table.removeRowById(rowId, false);
            }
        }
        // false takes the removal path in savePositions, which refreshes the map on holding and
        // watchlist pages.
        this.savePositions(false);
    }

    public void savePositions(final boolean isEnter) {
        ready();
        // a page without positions (the account page, say) gets no UI work
        final FilterPage page = Env.getPage() instanceof FilterPage ? (FilterPage) Env.getPage() : null;

           runLazy("save", new Runnable() {
            public void run() {
                // The table is built when the lazy task runs, so it holds the map as it is then,
                // not at the time of the call.
                final EyeTable table = ClientPositionService.this.toTable();

                doSave(table);

                if (page == null || !page.isCurrent()) { // don't do updates if user is off on another page
                    return;
                }
                if (suppressMapUpdate) {
                    return;
                }
                if (isEnter) { // new position entered on watch map
                    if (page instanceof HasWatchMapPage) {
                        S.updateTimer.restart(1); // update now
                    }
                } else { // a removal
                    if (page instanceof HoldingPage || page instanceof WatchlistPage) {
                        new LazyAction() {
                            public void run() {
                                getMap().refreshData();
                                config("After save, refresh map");
                            }
                        };
                    }
                }
                // Holding pages are skipped here; every other current page that reaches this point
                // has its account marked for reload.
                if (!(page instanceof HoldingPage)) {
                    page.accountNeedsReload();
                }
            }
        });
        // Runs at once, without waiting for the lazy save to finish.
        setHasPositions(true);
    }

    /**
     * Selling exactly the held count removes the position; any other count lowers it and saves.
     * For example, holding 10 and selling 4 leaves 6; selling 10 removes it. An unknown ticker
     * changes nothing and returns null.
     */
    public EyePosition sellPosition(final AbstractOrder eyeOrder) {
        String id = eyeOrder.getTicker().getId();
        EyePosition position = all.get(id);
        if (position != null) {
            if (position.getShares() - eyeOrder.getShares() == 0) {
                removePosition(id);
            } else {
                position.setShares((int) (position.getShares() - eyeOrder.getShares()));
                savePositions(false);
            }
        }
        return position;
    }

    public void sellPosition(final AbstractOrder order, String portfolio) {
        try {
            // Any Throwable from here on is sent to the admin report, and the user is told the
            // sale went through but must be marked by hand.
            EyePosition position = sellPosition(order);
            assert position != null;
            assert order != null;
            if (position == null) {
                ServiceEnv.adminReport("How did " + order + " have no position?");
                return;
            }
            // A zero-price sale still updates the position but shows no message; only the map is
            // refreshed.
            if (order.getPrice() == 0) {
                if (order.getPrice() == 0) {
                    new LazyAction() {
                        @Override
                        public void run() {
                            getMap().refreshData();
                        }
                    };
                }
                return;
            }

            assert order.getShares() != 0;
            assert position != null;
            String verb = order.getPositionType().emitSold();
            String message = "<HTML>" + verb + ObjectUtil.format(order.getShares()) + " shares in "
                    + position.getLabel() + " for "
                    + NumberUtil.formatCash(order.getPrice()) + " per share";
            if (BrokerageService.get() instanceof SimBrokerageService) {
                message += "<br> You now have " + SimBrokerageService.getCashString() + " in buying power";
            }

            Env.getRenderingService().report(message);
        } catch (Throwable t) {
            ServiceEnv.adminReport(t);
            Env.getRenderingService().report(order.getCompany() +
                    " sale went through, but was not registered correctly, so please manually mark it as sold");
        }
    }

    public void startImport(String brokerageLabel) {
        ready();
        if (all == null) {
            return;
        }
        boolean isSim = isVirtual(brokerageLabel);
        for (EyePosition position : all.getListCopy()) {
            if (position.getBrokerage().equals(brokerageLabel) || (isSim && position.isVirtual())) {
                position.removed = true;
            }
        }
    }

    public void updateFromPython(EyeTable pythonTable) {
        // The inherited update is given the brokerage's position label, and a save follows only
        // when it reports true.
        if (updateFromPython(pythonTable, BrokerageService.get().getPosLabel())) {
            savePositions(true);
            }
    }

    @Override
    protected void addLocks() {
        super.addLocks();
        // Adds the lock used by clearPositions on top of the inherited locks.
        new EyeService.MyLock(TASK_CLEAR_POSITIONS);
    }

    @Override
    protected void init() {
        // Blocking GET; if the reply holds no positions table, the map is left as it was.
        EyeRecord response = HttpConnectionService.get().get("PositionControl/loadPositions");

        EyeTable positions = (EyeTable) response.get("positions");
        if (positions != null) {
            loadPositions(positions);
        }
    }

    /**
     * Sets each row's weight from the value of its position relative to the average. For values
     * 100, 200 and 300 the average is 200; the 300 row gets sqrt(1.5 × 100) ≈ 12.2 and the 100 row
     * gets sqrt(0.5 × 100) ≈ 7.1. Rows without a position get weight 5.
     */
    private void adjustWeights(TickerTable table) {
        if (!table.containsColumn("action")) {
            return; // no action column yet
        }
        final int weightsCol = table.findColumn("weight");
        if (all != null) {
            // The current page must be a FilterPage, or the cast throws. A score that is not
            // custom counts as importing.
            boolean isImporting = !((FilterPage) Env.getPage()).isScoreCustom();

            double total = 0;
            final int actionCol = table.findColumn("action");
            // Signals are sent only for a record already saved, not for a new one.
            boolean process = !Env.getPage().isNewRecord();

            int closeCol = table.findColumn("Close");

            List<Integer> rows = new ArrayList<>();
            List<EyePosition> push = new ArrayList<>();
            int totalEntries = 0;
            for (int r = 0; r < table.getRowCount(); r++) {
                // Column 0 holds the ticker id, which is the key of all.
                String id = (String) table.getValueAt(r, 0);
                EyePosition position = all.get(id);
                if (position != null) {
                    rows.add(r);
                    push.add(position);
                    if (process) {
                        String action = (String) table.getValueAt(r, actionCol);
                        if (Signal.parse(action).isEnter()) {
                            processSignal(table, r, Signal.buy);
                        }
                    }
                    double p = position.getCurPrice();
                    // -1 means no price is known yet, so the row's Close value becomes the
                    // position's current price.
                    if (p == -1) {
                        p = (Double) table.getValueAt(r, closeCol);
                        position.setCurPrice(p);
                    }
                    total += position.getAbsValue();
                    totalEntries++;
                    if (isImporting) {
                        // While importing, a new position's net gain replaces the row's score.
                        if (position.isNew()) {
                            table.setValueAt(position.getNetGain(), r, "score");
                        }
                    }
                } else {
                    table.setValueAt(5.0, r, weightsCol); // minimum weight for rows without a position
                }
            }
            // With no matching rows this is 0 / 0 = NaN, but then the loop below never runs.
            double avg = total / totalEntries;
            for (int a = 0; a < rows.size(); a++) {
                EyePosition position = push.get(a);
                int r = rows.get(a);
                double w = position.getAbsValue();

                w /= avg;
                w = Math.sqrt(w * 100);

                // 5 is the lowest weight, the same value given to rows without a position.
                w = Math.max(5, w);
                // Weights above 100 grow only logarithmically past 100, so the result stays finite
                // and rises with the position value.
                if (w > 100) {
                    w = 100 + Math.log1p(w - 100);
                }
                table.setValueAt(w, r, "weight");
                table.setValueAt(NumberUtil.formatCash(position.getValue()), r, "Estimated Value");
                table.setValueAt(position.getPositionType().name(), r, "position-type");
            }
        }
        // Set even when no rows matched, but not when the early return above for a missing action
        // column was taken.
        updated = true;
    }

    private void doSave(final EyeTable table) {
        config("start save positions");
        EyeRecord request = new EyeRecord();
        request.add(table);

        // Synchronous save; the reply is ignored.
        ClientPositionService.this.eagerAction("savePositions", request);
    }

    /**
     * A holding page lists several watchlists, so each row carries its own watchlist id; any other
     * page gives its own record id.
     */
    private Long getWatchlistId(EyeTable table, int r) {
        if (Env.getPage() instanceof HoldingPage) {
            return table.getLongAt(r, ("Watchlist"));
        } else {
            return Env.getPage().getRecordId();
        }
    }

    private void processSignal(EyeTable table, int r, Signal signal) {
        // All values are read now, on the calling thread, so the lazy task uses them even if the
        // table changes later.
        String ticker = (String) table.get(r, 0);

        EyePosition position = this.all.require(ticker);

        Long id = getWatchlistId(table, r);

        assert position.getTicker() != null;
        String name = position.getLabel();
        Long pickId = table.getLongAt(r, "PickId");
        HasAccountDataService.get().runLazy("signal", //
                () -> {
            HasAccountDataService.get().processSignal(id, signal, ticker, name, pickId);
        });
    }

    private void setHasPositions(boolean b) {
        // Acts only when the value changes; this class only ever passes true.
        if (hasPositions == b) {
            return;
        }
        // On a holding page, turning it on also adds positions to the watch map's filter.
        if ((b) && (Env.getPage() instanceof HoldingPage)) {
            WatchMapVodel v = (WatchMapVodel) ((HasWatchMapPage) Env.getPage()).tickers;
            v.filter.addPositions();
        }
        hasPositions = b;
    }

}
