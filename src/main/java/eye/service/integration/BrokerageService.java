package eye.service.integration;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.UserException;
import eye.util.charactoristic.Callback;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * The brokerage the account trades through: the simulator, Ally Invest or Interactive Brokers.
 * Exactly one is registered at a time, chosen by configure from the name the account gives. It
 * checks and submits orders, and knows the account (port name) and the label of its positions.
 */
public abstract class BrokerageService extends EyeService {

    private static final String INTERACTIVE_BROKERS = "Interactive Brokers";

    /** the brokerages configure knows, which the account page offers */
    public static final List<String> NAMES = List.of(EyeConstants.Brokerage.SIMULATOR, EyeConstants.Brokerage.ALLY, INTERACTIVE_BROKERS);

    /** Run whenever the connection goes up or down. */
    public Runnable onConnectChanged;

    /** log category of the brokerages */
    protected final String catName = "brokerage";

    private volatile boolean connected;
    private String portName;
    private String posLabel;
    /** money to spend on a buy, as last asked for */
    private double buy = 1000;

    public BrokerageService() {
        // There is one brokerage, shared across envs until clearGlobalServices.
        globalService = true;
    }

    /**
     * Registers the brokerage the account names ("Simulator" when it names none) in place of the
     * one registered, starts it and lets it connect if it can do so on its own. Nothing changes when
     * that brokerage is already registered.
     */
    public static void configure(String brokerage) {
        // configure needs a current env, because both get() and the steps below use it.
        BrokerageService current = get();
        BrokerageService chosen;
        // Null and the simulator's name both choose the simulator.
        if (brokerage == null || EyeConstants.Brokerage.SIMULATOR.equals(brokerage)) {
            // If the same kind is already registered, it is kept along with its connection.
            if (current instanceof SimBrokerageService) {
                return;
            }
            chosen = new SimBrokerageService();
        } else if (EyeConstants.Brokerage.ALLY.equals(brokerage)) {
            if (current instanceof TradeKingService) {
                return;
            }
            chosen = new TradeKingService();
        } else if (INTERACTIVE_BROKERS.equals(brokerage)) {
            if (current instanceof IBService) {
                return;
            }
            chosen = new IBService();
        } else {
            throw new UserException("Unknown brokerage " + brokerage, false);
        }
        ServiceEnv env = ServiceEnv.get();
        if (current != null) {
            // The old one is removed here, because putService replaces only a service of the exact
            // same class, and each brokerage is a different class.
            env.removeService(current);
            current.close();
        }
        env.putService(chosen);
        // start is called here because putService starts the service only once the env has started
        // its services. A second start does nothing.
        chosen.start(env);
        chosen.checkForAutoConnect();
    }

    /** the registered brokerage, null when none is */
    public static BrokerageService get() {
        // Any subclass matches, whether found in the env or among the global services.
        return ServiceEnv.get().getService(BrokerageService.class);
    }

    /** a brokerage is registered and connected */
    public static boolean isLive() {
        BrokerageService service = get();
        return service != null && service.isConnected();
    }

    /** The registered brokerage, which must be of the given kind. */
    protected static <B extends BrokerageService> B checkService(Class<B> type) {
        BrokerageService service = get();
        if (!type.isInstance(service)) {
            throw new UserException("The brokerage of this account is " + (service == null ? "none" : service.getBrokerageId())
                + ", not " + type.getSimpleName(), true);
        }
        return type.cast(service);
    }

    /**
     * Prices the purchase of quantity dollars' worth of the ticker and answers the order, ready for
     * submitEnterOrder.
     */
    public abstract void checkBuy(TickerService.Ticker ticker, double quantity, Callback<EyeOrder> response);

    /** Connects when the brokerage can without asking the user; by default it just connects. */
    public void checkForAutoConnect() {
        // Brokerages that must ask the user before connecting override this.
        ensureConnect();
    }

    /** Prices the sale (or cover) of the whole position and answers the order. */
    public abstract void checkSell(EyePosition position, Callback<EyeOrder> response);

    public abstract void connect();

    public abstract void disconnect();

    /** connects unless connected */
    public void ensureConnect() {
        if (!isConnected()) {
            connect();
        }
    }

    /** the brokerage's name, as accounts give it */
    public abstract String getBrokerageId();

    public double getBuy() {
        return buy;
    }

    /** image name of the brokerage's icon */
    public abstract String getIcon();

    /** the label of the positions held through this brokerage; null until connected */
    public String getPosLabel() {
        return posLabel;
    }

    /** the name of the account (portfolio); null until connected */
    public String getPortName() {
        return portName;
    }

    public abstract String getShortName();

    public abstract String getSubtitle();

    public boolean isConnected() {
        return connected;
    }

    public void setBuy(double buy) {
        this.buy = buy;
    }

    public abstract void showAccountDetails();

    public abstract void submitEnterOrder(EyeOrder order, Callback<EyeOrder> response);

    public abstract void submitSellOrder(EyeOrder order, Callback<EyeOrder> response);

    /**
     * Fetches the current price of the position in the background, then runs after on the event
     * thread. A price that cannot be had leaves the position as it was.
     */
    public void updatePrice(final EyePosition position, final Runnable after) {
        runLazy("update!", new Runnable() {
            public void run() {
                // This runs on the "update!" lock, one update at a time. NaN means no price could
                // be had.
                double price = TickerService.get().getRealTimePrice(position.getTicker());
                if (!Double.isNaN(price)) {
                    position.setCurPrice(price);
                }
                new LazyAction() {
                    @Override
                    public void run() {
                        after.run();
                    }
                };
            }
        });
    }

    /** the brokerage's menu (see addToMenu), as the brokerage button shows it */
    public EyeMenu createMenu() {
        EyeMenu menu = new EyeMenu(getShortName());
        addToMenu(menu);
        return menu;
    }

    /** The account details and, while disconnected, a way to connect. */
    protected void addToMenu(EyeMenu menu) {
        new EyeMenuItem("Account Details", menu) {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // The connection is checked when the item is chosen, not when the menu is built.
                if (!isConnected()) {
                    ServiceEnv.report("Must be connected to show your account details.");
                } else {
                    showAccountDetails();
                }
            }
        };
        // The label reflects the connection when the menu is built; the action checks it again
        // when chosen.
        new EyeMenuItem(isConnected() ? "Disconnect" : "Connect", menu) {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (isConnected()) {
                    disconnect();
                } else {
                    connect();
                }
            }
        };
    }

    @Override
    protected void init() {
        // the account comes with the connection, so there is nothing to load
    }

    /** Makes the service ready, which runs the work that waited for it (see addPending). */
    protected void runPending() {
        // ready() runs init, which does nothing here, then the runnables queued by addPending. On
        // a service already ready it only waits for the "init" task.
        ready();
    }

    /** The account; its positions are labelled "short name-account positions". */
    protected void setAccount(String account) {
        // A short name "Sim" and account "42" give "Sim-42 positions". A null account clears both
        // values.
        setAccount(account, account == null ? null : getShortName() + "-" + account + " positions");
    }

    /** a new account while connected (another portfolio, say) is told like a new connection */
    protected void setAccount(String portName, String posLabel) {
        // This is told only while connected, and only for a non-null account that differs from the
        // current one. Clearing the account is silent.
        boolean changed = connected && portName != null && !portName.equals(this.portName);
        this.portName = portName;
        this.posLabel = posLabel;
        if (changed && onConnectChanged != null) {
            onConnectChanged.run();
        }
    }

    protected void setConnected(boolean connected) {
        // Only a real change runs onConnectChanged, so a repeated call with the same value stays
        // quiet.
        if (this.connected == connected) {
            return;
        }
        this.connected = connected;
        if (onConnectChanged != null) {
            onConnectChanged.run();
        }
    }
}
