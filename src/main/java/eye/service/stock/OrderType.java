package eye.service.stock;

/**
 * What a stock order did: opened or closed a long or short position, or moved cash.
 */
public enum OrderType {
    BOUGHT, SOLD, SHORTED, COVERED, CASH;

    /** a deposit or withdrawal */
    public static boolean isCash(StockOrder order) {
        // An order without a type is not cash.
        return order.getOrderType() == CASH;
    }

    /** an order that trades shares of a ticker (typed, and not cash) */
    public static boolean isTicker(StockOrder order) {
        OrderType type = order.getOrderType();
        // An order without a type counts as neither ticker nor cash.
        return type != null && type != CASH;
    }
}
