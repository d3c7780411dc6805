package eye.service.integration;

import eye.EyeConstants;
import eye.client.service.stock.ClientPositionService;
import eye.page.stock.LoginPage;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.SwingRenderingService;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.LoginEx;
import eye.util.charactoristic.Callback;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Ally Invest. The client reaches Ally's REST API through the server, which keeps the user's
 * authorization (TradeKingControl): getAuthUrl gives the page where the user grants it, request
 * passes a call on and answers Ally's XML, which TradeKingParser reads. While Ally or the server
 * does not answer, the service stays disconnected and orders fail with the error.
 */
public class TradeKingService extends BrokerageService {

    private static final String CONTROL = "/TradeKingControl/";
    /** user names of logins made through Ally (TradeKingLoginView) start so */
    private static final String LOGIN_PREFIX = "TradeKing-";

    private TradeKingParser parser;

    public static TradeKingService get() {
        return ServiceEnv.get().requireService(TradeKingService.class);
    }

    @Override
    public void checkBuy(final TickerService.Ticker ticker, final double quantity, final Callback<EyeOrder> response) {
        // Building and quoting stay inside try so any failure goes to onError. The callback is
        // called outside try, so an exception thrown by it is not reported a second time as
        // onError.
        runLazy("update!", new Runnable() {
            public void run() {
                EyeOrder order;
                try {
                    order = new EyeOrder(ticker);
                    quote(order);
                    // Here quantity is money. It is divided by the quoted price, so the quote must
                    // come first.
                    order.calcShares(quantity);
                } catch (Throwable t) {
                    response.onError(t);
                    return;
                }
                response.call(order);
            }
        });
    }

    /** Tries, in the background and quietly, to connect with an authorization the server holds. */
    @Override
    public void checkForAutoConnect() {
        runLazy("init", this::tryConnect);
    }

    @Override
    public void checkSell(final EyePosition position, final Callback<EyeOrder> response) {
        runLazy("update!", new Runnable() {
            public void run() {
                EyeOrder order;
                try {
                    order = new EyeOrder(position);
                    // An exit keeps the position's shares, so only the price is quoted.
                    quote(order);
                } catch (Throwable t) {
                    response.onError(t);
                    return;
                }
                response.call(order);
            }
        });
    }

    /** Opens the dialog that has the user authorize the client at Ally. */
    @Override
    public void connect() {
        if (isConnected()) {
            return;
        }
        new LazyAction() {
            @Override
            public void run() {
                TradeKingConnect connect = new TradeKingConnect();
                try {
                    connect.display();
                } catch (RuntimeException e) {
                    // refused before the dialog showed: clean up as closing the dialog does, which
                    // logs an Ally login out; the login page built anew then shows the refusal
                    LoginPage.nextLoginException = new LoginEx(e.getMessage(), e);
                    connect.cleanup();
                    // When a live page is already showing, the refusal is reported at once and not
                    // kept for a later login page.
                    if (Env.getPage() != null && Env.getPage().isLive()) {
                        LoginPage.nextLoginException = null;
                        SwingRenderingService.get().report(e);
                    }
                }
            }
        };
    }

    /** Disconnects and has the server forget the authorization. */
    @Override
    public void disconnect() {
        // Local state drops at once. The server forgets the token in the background, without being
        // waited for.
        setConnected(false);
        setAccount(null, null);
        runLazy("save", new Runnable() {
            public void run() {
                HttpConnectionService.get().get(CONTROL + "clearToken");
            }
        });
    }

    /** Sets the start dates of the positions, keyed by symbol, from the account's trade history. */
    public void fillHistory(HashMap<String, EyePosition> positions) {
        // parser is set in init, so this needs the service to be initialized.
        parser.fillInHistory(positions, request("history"));
    }

    /** the page where the user authorizes the client at Ally */
    public String getAuthUrl() {
        // asked by the connect dialog as it opens, on the event thread
        HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
        return HttpConnectionService.get().get(CONTROL + "getAuthUrl").require("url");
    }

    @Override
    public String getBrokerageId() {
        return EyeConstants.Brokerage.ALLY;
    }

    @Override
    public String getIcon() {
        return "ally-logo.png";
    }

    @Override
    public String getShortName() {
        return "Ally";
    }

    @Override
    public String getSubtitle() {
        return "Ally Invest Edition";
    }

    @Override
    public void showAccountDetails() {
        runLazy("update!", new Runnable() {
            public void run() {
                ServiceEnv.report("<HTML><h2>Ally account " + getPortName() + "</h2>"
                    + parser.parseBalance(request("balance")) + "</table>");
            }
        });
    }

    @Override
    public void submitEnterOrder(final EyeOrder order, final Callback<EyeOrder> response) {
        runLazy("save", new Runnable() {
            public void run() {
                place(order, response, true);
            }
        });
    }

    @Override
    public void submitSellOrder(final EyeOrder order, final Callback<EyeOrder> response) {
        runLazy("save", new Runnable() {
            public void run() {
                place(order, response, false);
            }
        });
    }

    @Override
    protected void init() {
        parser = TradeKingParser.get();
        parser.brokerage = this;
    }

    /**
     * Places the order and asks for its state: a filled order is recorded in the positions and
     * done, an open one stays submitted. Any failure makes it an error. The response gets the order
     * either way.
     */
    private void place(EyeOrder order, Callback<EyeOrder> response, boolean enter) {
        try {
            // The steps run in order: place the order, read Ally's id into the contract, then ask
            // for the order's state by that id. parseOrder answers true for a filled order.
            String fixml = new TradeKingDoc(getPortName()).createOrder(order);
            parser.extractOrderId(send(fixml), order);
            order.setSubmitMessage(parser.createHtmlPrefix(order) + " order was placed with Ally");
            if (parser.parseOrder(order, request("order", "id", order.getContract()))) {
                // A filled order needs no "placed" note. Its position is recorded before the state
                // becomes done.
                order.setSubmitMessage(null);
                if (enter) {
                    ClientPositionService.get().buyPosition(order, getPosLabel());
                } else {
                    ClientPositionService.get().sellPosition(order, getPosLabel());
                }
                order.state = EyeOrder.State.done;
            }
        } catch (Throwable t) {
            // A failure after send, such as while asking for the state, also marks the order an
            // error, though Ally may already hold it.
            order.setError(t.getMessage());
        }
        // This sits outside try, so the response gets the order exactly once on every path.
        response.call(order);
    }

    /** sets the order's estimated price per share from Ally's quote */
    private void quote(EyeOrder order) {
        parser.update(order, request("quote", "symbol", order.ticker));
    }

    /** Ally's XML answer to a call, passed on by the server for the account when there is one. */
    private String request(String resource, Object... params) {
        // Arguments are name/value pairs: the resource, then the account when known, then the
        // caller's pairs. For example, request("order", "id", c) sends resource=order, account=…,
        // id=c.
        List<Object> args = new ArrayList<>(Arrays.asList("resource", resource));
        // Before setAccount, as in the first call of tryConnect, there is no port name and no
        // account is sent.
        if (getPortName() != null) {
            args.add("account");
            args.add(getPortName());
        }
        args.addAll(Arrays.asList(params));
        return HttpConnectionService.get().get(CONTROL + "request", args.toArray()).require("xml");
    }

    /** sends an order written in FIXML, answers Ally's XML */
    private String send(String fixml) {
        EyeRecord order = new EyeRecord();
        order.set("fixml", fixml);
        return HttpConnectionService.get()
            .put(CONTROL + "placeOrder", order, HttpConnectionService.createParams("account", getPortName())).require("xml");
    }

    /**
     * Connects when Ally answers for the account: reads it, logs in through it when the user came
     * in through Ally, then imports the positions. Without an answer it stays disconnected.
     */
    private void tryConnect() {
        String account;
        try {
            // Any failure here counts as no authorization. It is only logged, the service stays
            // disconnected, and a later checkForAutoConnect can try again.
            account = parser.parseAccount(request("accounts"));
        } catch (Throwable t) {
            config("Not connected to Ally: " + t.getMessage());
            return;
        }
        // Member details are read only for users who logged in through Ally.
        if (AuthService.get().getUserName().startsWith(LOGIN_PREFIX)) {
            parser.parseMember(request("member"));
        }
        // The account is set before the service is marked connected. Holdings are then imported in
        // the background.
        setAccount(account);
        setConnected(true);
        runLazy("update!", new Runnable() {
            public void run() {
                parser.parsePositions(request("holdings"));
            }
        });
    }
}
