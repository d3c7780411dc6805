package eye.service.stock;

/**
 * What a watchlist says to do about a ticker, and what the user answers: the action column of a
 * watch map and the signal sent back to the server.
 */
public enum Signal {
    /** an entry signal: the rules say buy */
    buy("Buy ", "Buy %s now, as the rules suggest", true, false),
    /** an exit signal: the rules say sell */
    sell("Sell ", "Sell %s now, as the rules suggest", false, true),
    /** keep the position */
    hold("Hold ", "Keep holding %s", false, false),
    /** the user sells on his own, by leaving the whitelist or blacklisting */
    userSell("Sell ", "Sell %s even though the rules do not say so", false, true),
    /** the user never wants to buy the ticker */
    neverBuy("Never Buy ", "Never buy %s in this watchlist", false, false),
    /** the user wants the ticker kept whatever the rules say */
    whitelist("Whitelist ", "Always keep %s in this watchlist", false, false),
    /** no signal */
    none("Buy ", "Buy %s", false, false);

    /**
     * Each prefix ends in a space so the ticker reads apart: Buy's label for ABC is "Buy ABC".
     */
    private final String buttonPrefix;
    /**
     * A format with one %s, filled with the ticker by getToolTip.
     */
    private final String toolTip;
    private final boolean enter;
    private final boolean exit;

    Signal(String buttonPrefix, String toolTip, boolean enter, boolean exit) {
        this.buttonPrefix = buttonPrefix;
        this.toolTip = toolTip;
        this.enter = enter;
        this.exit = exit;
    }

    /** The signal of an action cell: its name in any case; an empty cell is none. */
    public static Signal parse(String action) {
        // Null, empty and blank cells are all none.
        if (action == null || action.trim().isEmpty()) {
            return none;
        }
        String text = action.trim();
        // Matches the constant name, not the button prefix, so "USERSELL" gives userSell but
        // "Never Buy" is unknown.
        for (Signal signal : values()) {
            if (signal.name().equalsIgnoreCase(text)) {
                return signal;
            }
        }
        // Any other text is rejected, not mapped to none.
        throw new IllegalArgumentException("Unknown signal " + action);
    }

    public String getButtonLabel(String ticker) {
        return buttonPrefix + ticker;
    }

    public String getToolTip(String ticker) {
        return String.format(toolTip, ticker);
    }

    /**
     * Only buy is an entry. sell and userSell are the only exits.
     */
    public boolean isEnter() {
        return enter;
    }

    public boolean isExit() {
        return exit;
    }
}
