/*
 * Adds to a StockOrder the state it keeps on the client: an id, an order type parsed from a name,
 * and a buying power change that reads NaN until something sets it.
 */
package eye.service.stock;

import java.util.Date;

/**
 * A stock order made on the client: imported trades and simulator orders.
 */
public class ClientOrder extends StockOrder {

    private long id;
    private OrderType orderType;
    /** NaN until known, so ensureBuyingPower computes it. */
    private double buyingPowerChange = Double.NaN;

    /**
     * Leaves the id at 0, the order type null and the buying power change NaN until the setters
     * run.
     */
    public ClientOrder() {
    }

    public ClientOrder(String tickerId, int shares, Double price, Date date, String brokerage) {
        super(tickerId, shares, price, date, brokerage);
    }

    @Override
    public double getBuyingPowerChange() {
        return buyingPowerChange;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public OrderType getOrderType() {
        return orderType;
    }

    @Override
    public void setBuyingPowerChange(double amount) {
        buyingPowerChange = amount;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setOrderType(String type) {
        // A null name leaves the type null; any other name is looked up with OrderType.valueOf.
        orderType = type == null ? null : OrderType.valueOf(type);
    }
}
