package eye.service.integration;

import eye.service.stock.AbstractOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.util.NumberUtil;

import java.util.Date;

/**
 * An order on its way to a brokerage, from the check (price estimate) to done. An entry order
 * buys (or, with negative shares, shorts) a ticker; an exit order closes a position and keeps the
 * position's sign, so an exit of a short position has negative shares too.
 */
public class EyeOrder extends AbstractOrder {

    /** Where the order is: start, submitted to the brokerage, done (filled) or failed. */
    public enum State {
        start, submitted, done, error
    }

    /** The brokerage's kind of order. */
    public enum Type {
        Buy, Sell, Cover, BuyShort
    }

    /** the symbol */
    public final String ticker;
    public String company;
    /** price per share the order is expected at */
    public double estimatePerShare;
    /** money the order is expected to take */
    public double estimateTotal;
    /** limit price; not positive (0 or NaN) means no limit, a market order */
    public double limit;
    /** the brokerage already has an open order for the ticker */
    public boolean duplicate;
    /** the brokerage takes limit orders */
    public boolean supportLimit = true;
    public State state = State.start;

    /** the position an exit order closes; null for an entry order */
    private final EyePosition position;
    private boolean error;
    /** what to tell the user about the order, if anything */
    private String message;
    /** the brokerage's id of the order */
    private String contract;

    public EyeOrder(TickerService.Ticker ticker) {
        this(ticker, null);
    }

    /** An order that closes the position. */
    public EyeOrder(EyePosition position) {
        this(position.getTicker(), position);
        // The exit keeps the position's signed shares, so isShort and getOrderType tell a Cover
        // from a Sell.
        setShares(position.getShares());
        setPortfolio(position.getBrokerage());
    }

    private EyeOrder(TickerService.Ticker ticker, EyePosition position) {
        this.ticker = ticker.getSymbol();
        this.company = ticker.getCompany();
        this.position = position;
        setTickerId(ticker.getId());
        setDate(new Date());
    }

    /** Sets the shares that money buys at the estimated price, in whole shares. */
    public void calcShares(double money) {
        // Shares come from money over the quoted price, so estimatePerShare must already be set.
        // With 1000 at 30.00 a share this gives 33 shares (33.33 rounded down).
        setShares(Math.floor(money / estimatePerShare));
    }

    /**
     * Cash the filled order moves: an entry spends shares × price; an exit of a long position gets
     * it back; covering a short gets the cost back plus the gain per share.
     */
    @Override
    public double getBuyingPowerChange() {
        // getQuantity drops the sign, so the sign of the result comes only from the branches
        // below.
        double amount = getQuantity() * getPrice();
        if (position == null) {
            return -amount;
        }
        if (isShort()) {
            // A cover gives back the cost set aside plus the gain per share. Covering 10 shares
            // shorted at 50 at a price of 40 gives 10 × (50 + 10) = 600.
            return getQuantity() * (position.avgCost + (position.avgCost - getPrice()));
        }
        return amount;
    }

    public String getContract() {
        return contract;
    }

    public String getMessage() {
        return message;
    }

    public Type getOrderType() {
        if (position == null) {
            return isShort() ? Type.BuyShort : Type.Buy;
        }
        return isShort() ? Type.Cover : Type.Sell;
    }

    public boolean isDone() {
        return state == State.done;
    }

    /** the order failed; this stays so once the order is done */
    public boolean isError() {
        return error;
    }

    public boolean isShort() {
        return getShares() < 0;
    }

    public boolean isSubmitted() {
        return state == State.submitted;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public void setError(String message) {
        this.message = message;
        error = true;
        // Nothing resets the flag, so isError stays true even if state is later set to done.
        state = State.error;
    }

    /** A limit order was placed but is not filled yet. */
    public void setLimitMessage(String message) {
        this.message = message;
        // Only a fresh order moves to submitted. A done or failed order keeps its state.
        if (state == State.start) {
            state = State.submitted;
        }
    }

    /** The brokerage took the order; message, if any, tells the user so. */
    public void setSubmitMessage(String message) {
        this.message = message;
        if (state == State.start) {
            state = State.submitted;
        }
    }

    @Override
    public void toPrettyString(String prefix, StringBuilder sb) {
        sb.append(prefix).append(getOrderType()).append(" ").append(getQuantity()).append(" shares of ").append(ticker);
        // NaN > 0 is false, so a NaN limit prints as a market order.
        if (limit > 0) {
            sb.append(" limit ").append(NumberUtil.formatCash(limit));
        }
        sb.append(" (").append(state).append(")");
    }

    @Override
    public String toString() {
        return toPrettyString();
    }
}
