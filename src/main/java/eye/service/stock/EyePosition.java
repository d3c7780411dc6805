package eye.service.stock;

import eye.util.DateUtil;
import eye.util.Namable;
import eye.util.ValidationException;

import java.util.Date;
import java.util.Objects;

/**
 * Shares of one ticker held in one brokerage: negative shares are a short position. Positions are
 * kept by ticker id, which is their name.
 */
public class EyePosition implements Namable {

    /** Whether a position gains when the price rises (long) or falls (short). */
    public enum Type {
        Long("Bought ", "Sold ", "Buy ", "Sell ", "held long"),
        Short("Shorted ", "Covered ", "Short ", "Cover ", "held short");

        private final String bought;
        private final String sold;
        private final String buyButton;
        private final String sellButton;
        private final String held;

        Type(String bought, String sold, String buyButton, String sellButton, String held) {
            this.bought = bought;
            this.sold = sold;
            this.buyButton = buyButton;
            this.sellButton = sellButton;
            this.held = held;
        }

        /** verb for an order that opened or added to the position */
        public String emitBought() {
            return bought;
        }

        /** label of a button that opens or adds to the position */
        public String emitBuyButton() {
            return buyButton;
        }

        public String emitHeld() {
            return held;
        }

        /** label of a button that closes the position */
        public String emitSellButton() {
            return sellButton;
        }

        /** verb for an order that reduced or closed the position */
        public String emitSold() {
            return sold;
        }
    }

    /** cost per share */
    public double avgCost;
    public Date start;
    /** set once the position is closed */
    public Date end;
    public Double endPrice;
    /** marked during an import until the brokerage reports the position again */
    public boolean removed;

    private String tickerId;
    private int shares;
    private String brokerage;
    /** last known price per share, -1 while unknown */
    private double curPrice = -1;

    /** |value|, the money tied up in the position */
    public double getAbsValue() {
        return Math.abs(getValue());
    }

    public String getBrokerage() {
        return brokerage;
    }

    public double getCurPrice() {
        return curPrice;
    }

    public String getLabel() {
        TickerService.Ticker ticker = getTicker();
        return ticker == null ? tickerId : ticker.getLabel();
    }

    /** the ticker id */
    @Override
    public String getName() {
        // Positions are keyed by this name, so two positions of one ticker collide even in
        // different brokerages.
        return tickerId;
    }

    /**
     * Gain in percent of the cost: from the end price once closed, else from the current price.
     * A short position gains when the price falls.
     */
    public double getNetGain() {
        // The end price is used only when both end and endPrice are set. Otherwise the current
        // price is used.
        double price = end != null && endPrice != null ? endPrice : curPrice;
        // This needs a nonzero avgCost and a known price (curPrice is not -1). For example, with
        // cost 20 and price 25 a long position gains 25% and a short one -25%.
        double gain = (price - avgCost) / avgCost * 100;
        return isLong() ? gain : -gain;
    }

    public Type getPositionType() {
        return isLong() ? Type.Long : Type.Short;
    }

    /** number of shares held, without sign */
    public int getQuantity() {
        return Math.abs(shares);
    }

    public int getShares() {
        return shares;
    }

    public TickerService.Ticker getTicker() {
        return tickerId == null ? null : TickerService.get().getTickerById(tickerId);
    }

    /** shares at the current price; negative for a short position */
    public double getValue() {
        // While the price is unknown (-1) this gives -shares.
        return shares * curPrice;
    }

    public boolean isLong() {
        // Zero shares count as short here, while AbstractOrder counts zero as Long. validate
        // rejects zero.
        return shares > 0;
    }

    /** still open: not closed by an order or by the brokerage */
    public boolean isNew() {
        return end == null;
    }

    /** opened today */
    public boolean isToday() {
        return DateUtil.isToday(start);
    }

    /** held in a simulated brokerage rather than a real one */
    public boolean isVirtual() {
        return PositionService.isVirtual(brokerage);
    }

    public void setBrokerage(String brokerage) {
        this.brokerage = brokerage;
    }

    /** Returns true when the price changed. */
    public boolean setCurPrice(double price) {
        // Doubles are compared exactly. NaN never equals itself, so setting NaN always reports a
        // change.
        if (price == curPrice) {
            return false;
        }
        curPrice = price;
        return true;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public void setTicker(String tickerId) {
        this.tickerId = tickerId;
    }

    public void validate() {
        if (tickerId == null) {
            throw new ValidationException("A position needs a ticker: " + this);
        }
        if (shares == 0) {
            throw new ValidationException("A position needs shares: " + this);
        }
        // Written negated so that NaN is rejected as well as 0 and negative costs.
        if (!(avgCost > 0)) {
            throw new ValidationException("A position needs a positive average cost: " + this);
        }
        if (brokerage == null) {
            throw new ValidationException("A position needs a brokerage: " + this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EyePosition)) {
            return false;
        }
        EyePosition other = (EyePosition) obj;
        // curPrice and removed are left out, so price updates and import marks do not change
        // equality. hashCode must use the same fields as equals.
        return Objects.equals(tickerId, other.tickerId) && shares == other.shares
            && Double.compare(avgCost, other.avgCost) == 0 && Objects.equals(start, other.start)
            && Objects.equals(end, other.end) && Objects.equals(endPrice, other.endPrice)
            && Objects.equals(brokerage, other.brokerage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tickerId, shares, avgCost, start, end, endPrice, brokerage);
    }

    @Override
    public String toString() {
        return tickerId + ": " + shares + " shares at " + avgCost + " in " + brokerage;
    }
}
