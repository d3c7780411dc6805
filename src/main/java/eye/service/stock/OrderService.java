package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.util.Date;
import java.util.List;

/**
 * Turns stock orders into the order table the server keeps (PortfolioWorld/addOrders), describes
 * its rows, and walks lists of orders.
 */
public class OrderService extends EyeService {

    /**
     * The name every table built by toTable carries.
     */
    private static final String TABLE_NAME = "orders";

    public OrderService() {
        globalService = true;
    }

    public static OrderService get() {
        return ServiceEnv.get().requireService(OrderService.class);
    }

    /** Visits the orders one after another, in list order. */
    public static <T> void visitOrders(List<? extends StockOrder> orders, OrderVisitor<T> visitor) {
        // One visitor instance serves the whole list: order is overwritten before each visit, so
        // after the loop it holds the last order, and accum carries over from visit to visit.
        for (StockOrder order : orders) {
            visitor.order = order;
            visitor.visit();
        }
    }

    /**
     * A short html description of the row of the order table whose order-id is id: the ticker,
     * the shares bought (positive) or sold (negative), the price and the date.
     */
    public String toHandle(Object id, EyeTable table) {
        // Only the first row whose order-id matches is described.
        int idCol = table.findColumn("order-id");
        for (int row = 0; row < table.getRowCount(); row++) {
            if (ObjectUtil.equals(id, table.getValueAt(row, idCol))) {
                String tickerId = table.getValueAt(row, "ticker-id");
                // A ticker id the TickerService does not know gives null, and the raw id is shown
                // instead of a label.
                TickerService.Ticker ticker = TickerService.get().getTickerById(tickerId);
                double shares = NumberUtil.toDouble(table.getValueAt(row, "shares"));
                double price = NumberUtil.toDouble(table.getValueAt(row, "price"));
                Date date = DateUtil.toDate(table.getValueAt(row, "date"));
                // Zero shares counts as bought. Shares of -150 read "Sold 150 shares".
                String verb = shares < 0 ? "Sold " : "Bought ";
                return "<HTML>" + verb + ObjectUtil.format(Math.abs(shares)) + " shares of "
                    + (ticker == null ? tickerId : ticker.getHtmlLabel()) + " at " + NumberUtil.formatCash(price)
                    + " on " + DateUtil.format(date);
            }
        }
        // Reached when no row has the id, including on an empty table.
        return "<HTML>Order " + id + " is no longer in the table";
    }

    /** The orders as the server's order table, one row per order. */
    public EyeTable toTable(List<StockOrder> orders) {
        // The columns are added in the same order as the values passed to addRow below; keep both
        // lists in step.
        EyeTable table = new EyeTable(TABLE_NAME);
        table.addColumn("order-id", EyeType.Long);
        table.addColumn("ticker-id", EyeType.String);
        table.addColumn("date", EyeType.DateOnly);
        table.addColumn("price", EyeType.Float);
        table.addColumn("shares", EyeType.Float);
        table.addColumn("type", EyeType.String);
        table.addColumn("buying-power-change", EyeType.Float);
        table.addColumn("portfolio", EyeType.String);
        for (StockOrder order : orders) {
            // An order without a type leaves the type cell null.
            OrderType type = order.getOrderType();
            table.addRow(order.getId(), order.getTickerId(), order.getDate(), order.getPrice(), order.getShares(),
                type == null ? null : type.name(), order.getBuyingPowerChange(), order.getPortfolio());
        }
        return table;
    }

    @Override
    protected void init() {
        // nothing to load: orders come and go with their callers
    }

    /**
     * Work done for each order of a list; order is the order being visited and accum what the
     * visits build up.
     */
    public abstract class OrderVisitor<T> {

        /**
         * Set by visitOrders just before each visit call.
         */
        public StockOrder order;
        /**
         * The reference is final, but the object it points to is what the visits build up.
         */
        protected final T accum;

        public OrderVisitor(T accum) {
            this.accum = accum;
        }

        public abstract void visit();
    }
}
