package eye.service.stock;

import eye.util.PrettyPrintable;

import java.util.Date;

/**
 * An order for shares of one ticker: signed shares (negative sells or shorts), the price per share,
 * the date and the portfolio (brokerage label) it belongs to.
 */
public abstract class AbstractOrder implements PrettyPrintable {

    private String tickerId;
    private double shares;
    private double price;
    private Date date;
    private String portfolio;

    /** Cash gained (positive) or spent (negative) by the order. */
    public abstract double getBuyingPowerChange();

    public String getCompany() {
        TickerService.Ticker ticker = getTicker();
        // The company name falls back to the ticker id when TickerService does not know the
        // ticker.
        return ticker == null ? tickerId : ticker.getCompany();
    }

    public Date getDate() {
        return date;
    }

    /** A negative share count makes a short position, any other a long one. */
    public EyePosition.Type getPositionType() {
        // Zero shares count as Long here.
        return getShares() < 0 ? EyePosition.Type.Short : EyePosition.Type.Long;
    }

    public String getPortfolio() {
        return portfolio;
    }

    public double getPrice() {
        return price;
    }

    /** Number of whole shares traded, without sign. */
    public int getQuantity() {
        // The cast truncates toward zero after dropping the sign: -10.7 shares give 10.
        return (int) Math.abs(getShares());
    }

    public double getShares() {
        return shares;
    }

    public TickerService.Ticker getTicker() {
        // The ticker is looked up on every call, not kept.
        return tickerId == null ? null : TickerService.get().getTickerById(tickerId);
    }

    public String getTickerId() {
        return tickerId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setPortfolio(String portfolio) {
        this.portfolio = portfolio;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setShares(double shares) {
        this.shares = shares;
    }

    public void setTickerId(String tickerId) {
        this.tickerId = tickerId;
    }
}
