/*
 * Base for a single stock or cash order. It derives the order's type from the sign of its shares
 * and the current position, fills in the buying-power change from quantity and price, and checks
 * that type, shares, price, date and portfolio agree. inferType and the covering branch of
 * ensureBuyingPower read PositionService, so they must run before the order is applied to
 * positions. Subclasses supply storage for the id, type and buying-power change.
 */
package eye.service.stock;

import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.Validatable;
import eye.util.ValidationException;

import java.util.Date;
import java.util.List;

public abstract class StockOrder extends AbstractOrder implements Validatable {
    
    public StockOrder() {
    }

    public StockOrder(Date date, String brokerage) {
        setDate(date);
        setPortfolio(brokerage);
    }

    /**
     * Add or remove money from a brokerage. If negative, it's a withdrawal, positive is a deposit.
     */
    public StockOrder(double amount, Date date, String brokerage) {
        this(date, brokerage);
        setBuyingPowerChange(amount);
        setOrderType("CASH");
    }

    /**
     * Uses the current time and the brokerage name "test".
     */
    public StockOrder(String id, double shares, double price) {
        this(id, shares, price, new Date(), "test");
    }

    public StockOrder(String id, double shares, double price, Date date, String brokerage) {
        this(date, brokerage);
        setTickerId(TickerService.get().getTickerById(id).getId());
        setShares(shares);
        setPrice(price);
    }

    /**
     * Puts <br> before the first order and <hr> between later ones; an empty list gives an empty
     * string.
     */
    public static String toHtml(List<StockOrder> orders) {
        StringBuilder sb = new StringBuilder("");
        boolean isFirst = true;
        for (StockOrder info : orders) {
            if (isFirst) {
                sb.append("<br>");
                isFirst = false;
            } else
                sb.append("<hr>");
            sb.append(info.toPrettyString());
        }
        return sb.toString();
    }
    
    public void ensureBuyingPower(){
        ensureBuyingPower(getOrderType());
    }

    /**
     * Besides the same object, equality needs a shared non-null type plus matching ticker id,
     * shares, price and id; two orders with null types are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        StockOrder other = (StockOrder) obj;
        if (other == this) {
            return true;
        } else if (getOrderType() != other.getOrderType()) {
            return false;
        }

        OrderType type = getOrderType();
        if (type == null) {
            return false;
        }

        return ObjectUtil.equals(getTickerId(), other.getTickerId()) && getShares() == other.getShares() && getPrice() == other.getPrice()
            && getId() == other.getId();
    }

    public abstract long getId();

    public abstract OrderType getOrderType();

    /**
     * Only an amount above zero counts as a deposit, so a zero cash order shows as Withdraw.
     */
    public String getPrettyType() {
        OrderType type = getOrderType();
        double dollar = getBuyingPowerChange();

        if (type == null) {
            return "Unknown";
        } else if (type == OrderType.CASH) {
            if (dollar > 0) {
                return "Deposit";
            } else {
                return "Withdraw";
            }
        } else if (type == OrderType.SHORTED) {
            return "Shorted";
        } else if (type == OrderType.BOUGHT) {
            return "Bought";
        } else if (type == OrderType.SOLD) {
            return "Sold";
        } else if (type == OrderType.COVERED) {
            return "Covered";
        }

        throw ExceptionUtil.throwUnsupported(type);
    }

    /**
     * Cash orders keep their type. Otherwise the position's direction and the sign of shares
     * choose it: no position gives BOUGHT or SHORTED, a long one BOUGHT or SOLD, a short one
     * COVERED or SHORTED. Zero shares count as a sell.
     */
    public void inferType() {
        if (OrderType.isCash(this)) {
            return;
        }

        EyePosition pos = PositionService.get().getPosition(getTickerId());

        boolean buy = getShares() > 0;
        String typeAsString;

        if (pos == null) {
            if (buy) {
                typeAsString = "BOUGHT";
            } else {
                typeAsString = "SHORTED";
            }
        } else if (pos.isLong()) {
            if (buy) {
                typeAsString = "BOUGHT";
            } else {
                typeAsString = "SOLD";
            }
        } else {
            if (buy) {
                typeAsString = "COVERED";
            } else {
                typeAsString = "SHORTED";
            }
        }

        setType(typeAsString);
    }

    public boolean isTickerOrder() {
        return OrderType.isTicker(this);
    }

    public abstract void setBuyingPowerChange(double amount);

    public abstract void setId(long id);

    public abstract void setOrderType(String type);

    /**
     * ENTER and EXIT resolve by the sign of shares, e.g. EXIT with -5 becomes SOLD and with +5
     * COVERED; other names go through OrderType.valueOf, which throws IllegalArgumentException for
     * an unknown name. Buying power is filled in before the type is stored.
     */
    public void setType(String typeName) {
        OrderType type;
        if("ENTER".equals(typeName)){
            if(getShares() > 0) {
                type = OrderType.BOUGHT;
            } else {
                type = OrderType.SHORTED;
            }
        } else if("EXIT".equals(typeName)) {
            if(getShares() > 0){
                type = OrderType.COVERED;
            } else {
                type = OrderType.SOLD;
            }
        } else {
            type = OrderType.valueOf(typeName);
        }
        
        ensureBuyingPower(type);
        
        setOrderType(type.name());
    }

    @Override
    public void toPrettyString(String prefix, StringBuilder sb) {
        OrderType type = getOrderType();
        double dollar = getBuyingPowerChange();

        sb.append(getPrettyType()).append(" ");
        // Without a type, the raw ticker, shares and buying power are printed instead.
        if (type == null) {
            sb.append("ticker-id:" + getTickerId() + " shares:" + getShares() + " available:" + dollar);
            return;
        }

        switch (getOrderType()) {
        case CASH:
            sb.append(NumberUtil.formatCash(dollar));

            break;
        case SHORTED:
        case BOUGHT:
        case SOLD:
        case COVERED:
            sb.append(" ").append(prettyHelper());

            break;
        default:
            throw ExceptionUtil.throwUnsupported(type);
        }
    }

    @Override
    public String toString() {
        return toPrettyString();
    }

    /**
     * Raise exceptions if we have stuff like a ticker as cash, or a cash-type order that involves a ticker, which are represented twice in
     * the data model (type and tickerId)
     */
    @Override
    public void validate() {
        OrderType type = getOrderType();

        if (type == null) {
            throw new ValidationException("Order should have type for " + this);
        } else if (OrderType.isTicker(this) && (getShares() == 0 || getTickerId() == null || !(getPrice() > 0))) {
            throw new ValidationException("Ticker-based orders must have shares, prices, and tickers:" + toPrettyString());
        }

        if (Double.isNaN(getBuyingPowerChange())) {
            throw new ValidationException("You must have a valid change of buying power entry for " + toPrettyString());
        }

        if (getDate() == null) {
            throw new ValidationException("You must have a date the transaction took place on");
        }

        if (getPortfolio() == null) {
            throw new ValidationException("You must have a valid portfolio specified");
        }

        // Sells and shorts need negative shares, buys and covers positive ones; cash has no share
        // rule.
        switch (getOrderType()) {
        case CASH:
            break;
        case SHORTED:
        case SOLD:
            if (getShares() >= 0) {
                throw new ValidationException("Should not have positive shares when selling or shorting: " + toPrettyString());
            }

            break;
        case BOUGHT:
        case COVERED:
            if (getShares() <= 0) {
                throw new ValidationException("Should not have negative shares when buying and covering: " + toPrettyString());
            }

            break;
        default:
            break;
        }
    }
    
    /**
     * Acts only when the stored change is not positive (zero, negative or NaN), so a positive
     * amount already set is kept. Buys and shorts spend quantity times price; sells receive it.
     */
    protected void ensureBuyingPower(OrderType type){
        if(!(getBuyingPowerChange() > 0)) {
            switch (type) {
            case CASH:
                break;
            case SHORTED:
            case BOUGHT:
                setBuyingPowerChange(-1. * getQuantity() * getPrice());
                
                break;
            case SOLD:
                setBuyingPowerChange(getQuantity() * getPrice());
                
                break;
            case COVERED:
                // Covering profit/loss is calculated at the moment of covering, from the position's average cost
                // and the covering price
                EyePosition pos = PositionService.get().getPosition(getTickerId());
                // Needs an existing position for its average cost. Example: average 50, covering
                // price 40, quantity 10 gives 10 × (50 + 10) = 600.
                setBuyingPowerChange(getQuantity() * (pos.avgCost + (pos.avgCost - getPrice())));
                
                break;
            default:
                throw ExceptionUtil.throwUnsupported(type);
            }
        }
    }

    /**
     * Uses the absolute share count, so sells read like buys; a missing ticker is labelled
     * unknown.
     */
    private String prettyHelper() {
        TickerService.Ticker ticker = getTicker();
        String label = ticker == null ? "unknown" : ticker.getLabel();

        return ObjectUtil.format(Math.abs(getShares())) + " shares of " + label + " for " + NumberUtil.formatCash(getBuyingPowerChange())
            + " on " + DateUtil.format(getDate());
    }
}
