/*
 * Runs a simulated brokerage that keeps a virtual cash balance and position set in step with a
 * remote portfolio service reached under the "PortfolioWorld/" path. Buy and sell checks first
 * obtain a per-share price, either a one-shot override or a real-time quote fetched on a worker,
 * and hand an EyeOrder to the caller's callback. The submit methods then check cash or held
 * quantity, build a StockOrder, adjust buyingPower and post the order before updating positions.
 * loadPortfolio copies server state (cash, label, secret code, trade table) into this object and
 * sets the connected flag. Connecting goes through tryHasPortfolio or, when no label is set, the
 * login dialog.
 */
package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.HoldingPage;
import eye.service.ServiceEnv;
import eye.service.stock.ClientOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.OrderService;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.service.stock.TickerService.Ticker;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.FxWebView;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HtmlRepresenter;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SimBrokerageService extends BrokerageService {

    public static boolean BLOCK_DAY_TRADES = true;
    /**
     * Secret key read from the server's "secret-code" field on each load; copyPrivateKey refuses
     * to run while it is null.
     */
    public String code;
    /**
     * Virtual cash, set from the server's "cash" field on each load and changed locally by each
     * order's getBuyingPowerChange; the new balance is sent with every order put.
     */
    public double buyingPower;
    /**
     * When positive, fillInRealtimePrice uses this price for the next checked order instead of a
     * quote, then resets it to NaN; since NaN > 0 is false, as is the default 0.0, later orders go
     * back to live quotes.
     */
    public double overrideNextPrice;
    /**
     * Date given to the overridden order; cleared together with the price.
     */
    public Date overrideNextDate;


    /**
     * Puts the given key on the clipboard and shows an HTML welcome naming the portfolio.
     */
    public static void copyCodeToClipboard(String code, String name) {
        ClipboardUtil.copyToClipboard(code);
        ServiceEnv
                .report("<HTML> <font size=5> Welcome to the <b>" + name + "</b> portfolio </font> </br><br> <br> We've copied your <b>secret portfolio key </b> to the clipboard so you can share your portfolio with others.");

    }
    /**
     * Casts the registered BrokerageService, so it throws ClassCastException if another brokerage
     * is registered.
     */
    public static SimBrokerageService get() {
        return (SimBrokerageService) Env.get().getService(BrokerageService.class);
    }

    /**
     * Rounds to whole units before formatting, e.g. a balance of 1234.56 is formatted from 1235.
     */
    public static String getCashString() {
        return NumberUtil.formatCash(Math.round(((SimBrokerageService) BrokerageService.get()).buyingPower));
    }

    /**
     * Sends the orders as a table plus the current buyingPower in one put, so the caller must
     * already have applied each order's cash change, as importOrders does.
     */
    public void addOrders(List<StockOrder> orders) {

        EyeRecord p = new EyeRecord(OrderService.get().toTable(orders));
        p.set("buyingPower", buyingPower);
        HttpConnectionService.get().put("PortfolioWorld/addOrders", p, null);
    }

    @Override
    public void checkBuy(Ticker t, double quant, final Callback<EyeOrder> task) {
        final EyeOrder order = new EyeOrder(t);
        // Limit orders are turned off for simulated buys; the order reaches task only after a
        // price is filled in.
        order.supportLimit = false;
        fillInRealtimePrice(t, task, order);
    }

    @Override
    public void checkForAutoConnect() {
        tryHasPortfolio();
    }

    @Override
    public void checkSell(EyePosition pos, Callback<EyeOrder> task) {
        // A position opened today cannot be sold, so this throws before any price lookup.
        if (pos.isToday()) {
            throw new UserException(
                    "Sorry, your account does not support day-trading, so you cannot sell a position you bought today", true);
        }
        EyeOrder order = new EyeOrder(pos);
        final Ticker ticker = pos.getTicker();
        fillInRealtimePrice(ticker, task, order);
    }

    @Override
    public void connect() {

        // Until the service is ready the call is queued through addPending and run again later.
        if (!isReady()) {
            addPending(this::connect);
            return;
        }
        if (isConnected()) {
            Log.config("exiting Sim Brokerage because connected already",
                    "control.flow");
            return;
        }
        // No account label means no portfolio is loaded; the login dialog opens only on the
        // holdings page, otherwise the call returns without action.
        if (getPosLabel() == null) {
            if(Env.getPage() instanceof HoldingPage)
                SimLoginDialog.create();
            return;
        }
        // Reached when ready and not connected although a label is set; the portfolio check is run
        // again.
        Log.warning("We should not be in this situation, trying to recover by issuing command again");
        tryHasPortfolio();

    }

    /**
     * Runs on the calling thread: the delete request, then a full reload through updatePortfolio.
     */
    public void deleteOrder(long orderId) {
        get("deleteOrder", "orderId", orderId);
        updatePortfolio();
    }

    @Override
    public void disconnect() {
        setConnected(false);
        // Clears the label pair that loadPortfolio set.
        setAccount(null, null);
    }

    @Override
    public String getBrokerageId() {
        return "Simulator";
    }

    @Override
    public String getIcon() {
        return "portfolio";
    }
    @Override
    public String getShortName() {
        return "Simulator";
    }

    @Override
    public String getSubtitle() {
        return "Equities Lab's Virtual Brokerage";
    }

    public void importIBTrades(String text) {
        // Posts the raw text to the importTradesForIB endpoint; the response is ignored and
        // nothing is reloaded.
        put("importTradesForIB", text);

    }

    public void importOrders(final List<StockOrder> orders) {
        // Cash is adjusted locally before the background send, so addOrders carries the new
        // balance.
        for (StockOrder order : orders) {
            buyingPower += order.getBuyingPowerChange();
        }

        new EyeWorker() {

            protected void doInBackground() {
                addOrders(orders);
            }

            protected void done() {
                // Once sent, the orders are summarised in an HTML report.
                ServiceEnv.report("<HTML>" + StockOrder.toHtml(orders));
            };
        }.execute();
    }

    public void loadPortfolio(EyeRecord p) {
        buyingPower = p.requireDouble("cash");
        String label = p.require("label");
        code = p.require("secret-code");
        // setAccount receives the label and the label with " positions" appended, e.g. "Growth"
        // and "Growth positions".
        setAccount(label, label + " positions");
        ClientPositionService.get().updateFromPython(
                (EyeTable) p.require("tradeTable"));

        // The connected flag is set from a LazyAction instead of directly on this thread.
        new LazyAction() {

            @Override
            public void run() {
                setConnected(true);
            }
        };

    }

    @Override
    public void showAccountDetails() {
        showTable("requestOverview", "overview", Sizes.scale(400),
                Sizes.scale(200));

    }

    public void submitEnterOrder(final EyeOrder myOrder,
                                 final Callback<EyeOrder> callback) {
        // The cash check uses the estimated total before any work starts; e.g. with 1000 cash and
        // an estimate of 1200 the difference is -200 and the trade is refused.
        if (buyingPower - myOrder.estimateTotal < 0)
            throw new UserException("You don't have enough cash to make this trade", true);
        new EyeWorker() {

            protected void doInBackground() {
                // createStockOrder also applies the cash change and posts the order, so positions
                // are updated only after the server put.
                StockOrder order = createStockOrder(myOrder, false);
                assert order.getBuyingPowerChange() < 0;
                ClientPositionService.get().buyPosition(order, getPosLabel());
                // The callback runs on the worker's background thread, not in done().
                callback.call(myOrder);
            }

            protected void done() {
            };

        }.execute();
    }

    @Override
    public void submitSellOrder(final EyeOrder myOrder,
                                final Callback<EyeOrder> callback) {

        // Held quantity is compared with the absolute share count; e.g. holding 10 and selling -15
        // fails because 10 < 15.
        double q = ClientPositionService.get()
                .getPosition(myOrder.getTickerId()).getQuantity();
        if (q < Math.abs(myOrder.getShares())) {
            throw new UserException(
                    "Hey! you can't sell/cover more shares then you own", true);
        }

        new EyeWorker() {

            protected void doInBackground() {

                // With close set, the share count is negated and the order is marked EXIT before
                // it is posted.
                StockOrder stockOrder = createStockOrder(myOrder, true);
                ClientPositionService.get().sellPosition(myOrder, getPosLabel());

                callback.call(myOrder);
            }

            protected void done() {
            };

        }.execute();

    }

    public EyeRecord updatePortfolio() {
        // Asks the server for current holdings only and applies them with loadPortfolio; this
        // blocks until the response arrives.
        EyeRecord record = get("loadPortfolio", "onlyCurrent", true);
        loadPortfolio(record);
        return record;

    }

    @Override
    protected void addToMenu(EyeMenu menu) {

        new EyeMenuItem("Switch Portfolio", menu) {

            @Override
            public void actionPerformed(ActionEvent ev) {
                SimLoginDialog.create();

            }
        };

        new EyeMenuItem("Portfolio Overview", menu) {

            @Override
            public void actionPerformed(ActionEvent ev) {
                // Each item that needs a portfolio checks isConnected first and reports instead of
                // acting.
                if (!isConnected())
                    ServiceEnv.report("Must be connected to show your account overview.");
                else {
                    showAccountDetails();
                }

            }
        };

        new EyeMenuItem("Copy private key to clipboard", menu) {

            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!isConnected())
                    ServiceEnv.report("Must be connected to copy private key");
                else {
                    copyPrivateKey();
                }

            }
        };

        new EyeMenuItem("Show Trades", menu) {

            public void actionPerformed(ActionEvent ev) {
                // The trade list uses a fixed 600 by 600 size, unlike the scaled overview.
                showTable("retrieveTrades", "orders", 600, 600);

            };
        };

        menu.addSeparator();
        new EyeMenuItem("Delete Portfolio", menu) {

            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!isConnected())
                    ServiceEnv.report("Must be connected to delete a portfolio");
                else {
                    // Deletion runs only after confirmation; getAndReload then reloads the whole
                    // root view once the request finishes.
                    boolean confirm = SwingRenderingService
                            .get()
                            .confirmDialog(
                                    "Delete Portfolio",
                                    "Are you sure you want to delete "
                                            + getPortName() + "?");

                    if (confirm) {
                        getAndReload("delete");
                    }

                }

            }
        };

        new EyeMenuItem("Clear Portfolio", menu) {

            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!isConnected())
                    ServiceEnv.report("Must be connected to clear a portfolio");
                else {
                    boolean confirm = SwingRenderingService
                            .get()
                            .confirmDialog(
                                    "Clear Portfolio",
                                    "Are you sure you want to clear "
                                            + getPortName() + "?");

                    if (confirm) {
                        getAndReload("clear");
                    }

                }

            }
        };

    }

    private void copyPrivateKey() {
        // Unlike the menu checks on the connected flag, this guards on the key itself.
        if (code == null)
            throw new UserException("Must be connected to copy private code",
                    true);
        ClipboardUtil.copyToClipboard(code);
        ServiceEnv
                .report("<HTML> We've copied your secret portfolio key to the clipboard so you can share the  <b>"
                        + getPortName() + "</b> portfolio with others");

    }

    /**
     * Builds a ClientOrder from the EyeOrder's estimate, applies its cash change, posts it and
     * marks the EyeOrder done; it does network I/O, so the submit methods call it inside their
     * workers.
     */
    private StockOrder createStockOrder(EyeOrder myOrder, boolean close) {


        StockOrder order = new ClientOrder();

        order.setTickerId(myOrder.getTickerId());
        order.setPrice(myOrder.estimatePerShare);
        order.setShares(myOrder.getShares());
        order.setDate(myOrder.getDate());
        order.setPortfolio(getPortName());
        // The estimate also becomes the EyeOrder's price, so the caller's callback sees the filled
        // price.
        myOrder.setPrice(myOrder.estimatePerShare);

        if (close) {
            // Exits negate the share count, e.g. an EyeOrder of 10 shares is posted as -10.
            order.setShares(order.getShares() * -1);
            order.setType("EXIT");
        }
        else {
            order.setType("ENTER");
        }
        // validate runs before cash is changed or anything is posted.
        order.validate();

        buyingPower += order.getBuyingPowerChange();

        EyeRecord p = new EyeRecord(OrderService.get().toTable(
                ListUtil.create(order)));
        p.set("buyingPower", buyingPower);
        // Same endpoint and payload shape as addOrders, with the balance already including this
        // order.
        HttpConnectionService.get().put("PortfolioWorld/addOrders", p, null);


        myOrder.state = EyeOrder.State.done;
        return order;
    }

    private void fillInRealtimePrice(final Ticker ticker,
                                     final Callback<EyeOrder> callback, final EyeOrder order) {
        // An override price skips the quote lookup and calls back at once on the calling thread.
        if(overrideNextPrice > 0) {
            order.estimatePerShare = overrideNextPrice;
            assert order.estimatePerShare > 0;
            order.setDate(overrideNextDate);
            callback.call(order);
            // Both overrides are cleared after the callback, so they apply to one order only.
            overrideNextPrice = Double.NaN;
            overrideNextDate = null;
        } else
        new EyeWorker() {
            @Override
            protected void doInBackground() {
                // Blocking quote fetch, kept off the event thread by the worker.
                double price = TickerService.get().getRealTimePrice(ticker);
                order.estimatePerShare = price;
            }

            @Override
            protected void done() {
                assert order.estimatePerShare > 0;
                callback.call(order);
            }

            // Any failure to get a quote becomes a user-facing error naming the ticker.
            protected void handleThrowable(Throwable throwable) {
                throw new UserException(
                        "<HTML>I'm sorry, Equities Lab does not have real time price data for "
                                + ticker.getHtmlLabel()
                                + " so we cannot simulate a trade.",
                        true);
            }
        }.execute();
    }

    /**
     * Callers pass name and value pairs, as in get("deleteOrder", "orderId", orderId); every
     * endpoint sits under "PortfolioWorld/".
     */
    private EyeRecord get(String name, Object... args) {
        Map<String, String> map = HttpConnectionService.createParams(args);
        return HttpConnectionService.get().get("PortfolioWorld/" + name, map);
    }

    /**
     * Sends the request in the background and discards the response; done() reloads the root view.
     */
    private void getAndReload(final String name, final Object... args) {
        new EyeWorker() {
            protected void doInBackground() {
                get(name, args);
            }

            protected void done() {
                S.root.reload(true);
            }

        }.execute();

    }

    private boolean hasPortfolio() {
        // Expects a boolean "result" field in the response.
        return get("hasPortfolio").requireBoolean("result");
    }

    /**
     * Sends data as the request body, with args turned into parameters the same way as in get.
     */
    private EyeRecord put(String name, String data, Object... args) {
        Map<String, String> map = HttpConnectionService.createParams(args);
        return HttpConnectionService.get().put("PortfolioWorld/" + name, data,
                map);
    }

    private void showTable(final String name, final String key, final int width,
                           final int height) {

        new EyeWorker() {
            // Holds the response between the background fetch and done(), which reads the table
            // stored under key.
            EyeRecord p;

            protected void doInBackground() {
                p = get(name);
            }

            protected void done() {
                final EyeTable table = (EyeTable) p.require(key);
                HtmlRepresenter r = new HtmlRepresenter();
                r.append(table);

                FxWebView component = new FxWebView();
                component.setHtml(r.toHtml());
                component.showInBalloon(width, height);
            }

        }.execute();
    }

    private void tryHasPortfolio() {
        // Runs under the "init" key through runLazy; any failure is reported to admins and leaves
        // the service disconnected, and when a portfolio exists it is loaded before the flag is
        // set.
        runLazy("init", new Runnable() {
            public void run() {

                try {
                    boolean has = hasPortfolio();
                    if (hasPortfolio())
                        updatePortfolio();
                    setConnected(has);
                } catch (Throwable e) {
                    ServiceEnv.adminReport(e);
                    setConnected(false);
                }

            }
        });
    }

}
