/*
 * Keeps one map of equity positions across all brokerages, looked up by ticker id, and changes it
 * from three inputs: a stored table (loadPositions), an externally produced trade table
 * (updateFromPython, which swaps in a whole new map when it differs), and a sequence of orders
 * (updateFromOrders and updateFromStockOrder). Order handling runs through
 * updatePositionFromOrder, which opens, averages, reverses or closes a position. StockOrder reads
 * the same map back while inferring its type and buying-power change, so each order sees the state
 * left by the ones before it. toTable and toPrettyString render the map sorted by brokerage, then
 * name.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Lambda;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Manages all short and long term equities positions which can be bought and sold (ticker-based)
 *  
 * Positions deal solely with ticker based orders, since cash doesn't have an entry price.
 * 
 * Sample entries:
 * {"TickerId":"MPWR", "Shares":16, "Start_Date":"2015-07-10", "Start_Price":324.505}
 * {"TickerId":"MPWR", "Shares":-15, "End_Date":"2015-07-10", "End_Price":324.505}
 * {"TickerId":"JPM", "Shares":24, "Start_Date":"2015-01-17", "Start_Price":263.6600, "End_Date":"2015-06-03", "End_Price":312.32} 
 * {"TickerId":"AMZN", "Shares":7, "Start_Date":"2015-06-04", "Start_Price":216.7100}
 * {"TickerId":"APPN", "Shares":23, "Start_Date":"2015-06-05", "Start_Price":217.1000}
 */
public class PositionService extends EyeService implements PrettyPrintable {
    public static final String TYPE_COL = "position-type";
    public static final String WEIGHT_COL = "weight";
    public static final String VALUE_COL = "Estimated Value";
    /**
     * Brokerage given to positions created from orders that carry no portfolio;
     * updatePositionFromOrder skips its one-brokerage-per-ticker check when either side carries
     * this value.
     */
    public static final String UNKNOWN_BROKERAGE = "unknown";
    
    /** 
     * A single global map of positions across all brokerages.
     */
    public NamedMap<EyePosition> all;
    
    /**
     * Set only by loadPositions: true when its table had any rows, even if every row was skipped
     * for a zero average cost.
     */
    protected boolean hasPositions = false;

    public static PositionService get(){
        return ServiceUtil.reqService(PositionService.class);
    }

    public static boolean isPositionWatchlist(String name) {
        return name.endsWith(" positions") || isSimulator(name);
    }

    public static boolean isSimulator(String name) {
        return name.equals("Simulator");
    }

    public static boolean isVirtual(String watchlistName){
        return !watchlistName.contains("-");
    }
    
    /**
     * Returns null both when the map has not been created yet and when the ticker has no entry;
     * the overridable getPosition delegates here.
     */
    public final EyePosition getAnyPosition(String tickerId){
        if(all != null){
            EyePosition pos = all.get(tickerId);
            if(pos != null){
                return pos;
            }
        }
        
        return null;
    }
    
    public EyePosition getPosition(String tickerId){
        return getAnyPosition(tickerId);
    }

    public final EyePosition getPosition(TickerService.Ticker ticker){
        return getPosition(ticker.getId());
    }
    
    public boolean hasPositions(){
        ready();
        
        return hasPositions;
    }
    
    @Override
    public boolean isCritical() {
        return true;
    }
    
    /**
     * Reads column 0 as the ticker and the shares, avgCost, start and brokerage columns by name;
     * endPrice is read only when that column exists. Any exception stops the loop and goes to the
     * admin report, leaving rows already added in the map and hasPositions unchanged.
     */
    public void loadPositions(EyeTable data) {
    	if(all == null) {
    		all = new NamedMap<>();
    	}

		try {
			// Set positions
	    	for (int i=0; i < data.getRowCount(); i++) {
				EyePosition pos = new EyePosition();

				pos.setTicker((String)data.getValueAt(i, 0));
				pos.setShares((Integer)data.getValueAt(i, "shares"));
				pos.avgCost = data.getDoubleAt(i, "avgCost");
				pos.start = (Date)data.getValueAt(i, "start");
				pos.setBrokerage((String)data.getValueAt(i, "brokerage"));

				if (data.containsColumn("endPrice")) pos.endPrice = (Double) data.getValueAt(i, "endPrice");
				
				// A zero average cost is reported and the row is left out, instead of being added.
				if (pos.avgCost == 0) {
					ServiceEnv.report(pos.getTicker().getLabel()
							+ " is being ignored as we don't know how to handle a 0 average cost");
				} else {

					addPosition(pos);

				}
	    	}
	    	
	        hasPositions = data.getRowCount() > 0;
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
		}

    }

    public void process(TickerTable table) {

    }
    
    public void removePosition(String tickerId){
        all.remove(tickerId);
    }

    /**
     * Leaves an empty map rather than null, so size() returns 0.
     */
    public void resetPositions() {
        all = new NamedMap<>();
    }
    
    public int size(){
        if(all == null){
            return 0;
        }
        
        return all.getSize();
    }
    
    @Override
    public void toPrettyString(String prefix, StringBuilder sb) {
        toTable().toPrettyString(prefix, sb);
    }

    /**
     * Return the positions as a pretty print table, suitable for easy reading. This idea needs work
     */
    public EyeTable toTable(){
        if(all == null){
            return createPositionTable();
        }

        ArrayList<EyePosition> list = new ArrayList<>(all.values());
        EyeTable table = createPositionTable();
        
        // Rows are grouped by brokerage, then ordered by position name within each brokerage.
        Collections.sort(list, new Comparator<EyePosition>() {
            @Override
            public int compare(EyePosition a, EyePosition b) {
                assert a != null;
                assert b != null;
                
                assert a.getBrokerage() != null;
                assert b.getBrokerage() != null;
                
                if(a.getBrokerage().equals(b.getBrokerage())){
                    return a.getName().compareTo(b.getName());
                } else {
                    return a.getBrokerage().compareTo(b.getBrokerage());
                }
            }
         });

        for(EyePosition pos : list){
            assert pos.start != null;
            assert pos.getBrokerage() != null;
            // Zero-share positions are reported to the admin and left out; other rows follow the
            // column order of createPositionTable.
            if (pos.getShares() == 0) {
            	ServiceEnv.adminReport("How did shares get to 0:" + pos);
            } else {
	        	table.addRow(pos.getName(), pos.getShares(), pos.avgCost, pos.start, pos.getBrokerage(), pos.getPositionType().name(),
	        		pos.endPrice, pos.end);
            }
        }
        
        return table;
    }

    /**
     * Central entry point that implements the strategy of updating a set of positions from a sequence of input orders,
     * one by one manipulating our current state.
     */
    public <T> void updateFromOrders(List<? extends StockOrder> orders) {

    	StringBuilder resp = new StringBuilder("<HTML>");
    	
        // Orders are visited in list order; inferType reads the current positions, so each order's
        // type depends on earlier orders already having been applied.
        OrderService.visitOrders(orders, OrderService.get().new OrderVisitor<StringBuilder>(resp){
            @Override
            public void visit() {
            	resp.append("<div>"); // TODO : make styles instead

            	// Type first, because ensureBuyingPower switches on it, and validate checks both
            	// the type and the buying-power change.
            	order.inferType();
                order.ensureBuyingPower();
                order.validate();
                
                order.toPrettyString("", resp);

                // A closed position comes back with end set, so the holding summary is written
                // only while the position stays open.
                if (OrderType.isTicker(order)) {
                	EyePosition pos = updateFromStockOrder(order);
                	if (pos.end == null) {
                		resp.append(", Holding " + ObjectUtil.format(pos.getShares()) + " shares with an average cost per share of " + NumberUtil.formatCash(pos.avgCost));
                	}
                } else {
                	order.toPrettyString("", resp);
                }
                resp.append("</div><br/>");

                order.validate();
            }
        });
    }
    
    /**
     * Replace the current positions with those read from the given table, all assigned to the given brokerage.
     * Returns true if the positions changed.
     */
    public boolean updateFromPython(EyeTable table, final String brokerage){
        if(StringUtil.isEmpty(brokerage)){
            throw new UserException("How did we end up with a null brokerage?", false);
        }

        Log.config("Start position update with " + table.size() + " orders and brokerage " + brokerage, "data.analysis");
        
        ready();
        
        // Rows go into a fresh map, so the live one is untouched until the comparison; rows that
        // fail to parse are reported by visitFromPython and left out.
        final NamedMap<EyePosition> newPos = new NamedMap<>();
        visitFromPython(table, new Lambda<EyePosition>(){
            @Override
            public boolean apply(EyePosition pos) {
                pos.setBrokerage(brokerage);
                newPos.put(pos);
                
                return true;
            }
        });
        
        boolean isDifferent;
        
        // The map is replaced whole, not merged, so after a swap it holds only this brokerage's
        // rows.
        if(ObjectUtil.notEquals(newPos, all)){
            all = newPos;
            
            isDifferent = true;
            Log.config("Finished updating new positions", "data.analysis");
        } else {
            isDifferent = false;
            Log.config("Finished updating positions", "data.analysis");
        }

        return isDifferent;
    }
    
    /**
     * Fills in a missing type from current positions and returns null for non-ticker orders. Sets
     * the buying-power change before updating, because same-type averaging divides that change by
     * the new share count.
     */
    public EyePosition updateFromStockOrder(StockOrder order){
        // buys and sells with non-null symbols matter to positions, other cash and type changes do not
        if(order.getOrderType() == null){
            order.inferType();
        }
        
        if(!OrderType.isTicker(order)){
            return null;
        }
        
        order.ensureBuyingPower();
        return updatePositionFromOrder(order);
    }
    
    protected void addPosition(EyePosition pos){
        if(all == null){
            all = new NamedMap<>();
        }

        // Validation runs after the put, so a position that fails it is already in the map.
        all.put(pos);
        pos.validate();
    }

    /**
     * Create and register a new position from the first order for a ticker
     */
    protected EyePosition createPosition(AbstractOrder order){
        TickerService.Ticker ticker = order.getTicker();
        assert order.getShares() != 0;
        assert ticker != null : order.getCompany() + " should be a known company...";
        EyePosition pos = new EyePosition();
        
        pos.setTicker(ticker.getId());
        // The first order's price becomes both the average cost and the current price.
        pos.avgCost = order.getPrice();

        assert order.getPrice() != -1. : order + " should not have null price";
        pos.setCurPrice(order.getPrice());
        
        pos.start = order.getDate();
        // The cast to int drops any fractional share.
        pos.setShares((int) order.getShares());
        if(order.getPortfolio() != null){
            pos.setBrokerage(order.getPortfolio());
        } else {
            pos.setBrokerage(UNKNOWN_BROKERAGE);
        }
        
        addPosition(pos);
        
        return pos;
    }

    /**
     * Column order must match the addRow call in toTable.
     */
    protected EyeTable createPositionTable() {
        EyeTable table = new EyeTable();
        table.addColumn("TickerId", EyeType.String);
        table.addColumn("shares", EyeType.Integer);
        table.addColumn("avgCost", EyeType.Float);
        table.addColumn("start", EyeType.DateOnly);
        table.addColumn("brokerage", EyeType.String);
        table.addColumn("type", EyeType.String);
        table.addColumn("endPrice", EyeType.Float);
        table.addColumn("end", EyeType.DateOnly);
        table.setName("positions");
    	return table;
    }
    
    @Override
    protected void init(){
        
    }
    
    /**
     * If we have an order for a company, it has to be in this portfolio - no order should be duplicated
     */
    protected EyePosition updatePositionFromOrder(AbstractOrder order) {
      // The lookup is by ticker id only, so one ticker maps to a single position whatever the
      // brokerage.
      EyePosition pos = getAnyPosition(order.getTickerId());

      if(pos == null){
          pos = createPosition(order);
      } else {
          // The clash check runs only when both sides name a real brokerage; an unknown brokerage
          // on either side lets the order merge. On a clash the position is returned unchanged
          // after an emergency report.
          if(!UNKNOWN_BROKERAGE.equals(order.getPortfolio()) && !UNKNOWN_BROKERAGE.equals(pos.getBrokerage())){
              // both portfolios already specified
              if(!pos.getBrokerage().equals(order.getPortfolio())){
                  ServiceEnv.get().emergencyReport("A position for " + order.getCompany() + " already exists in " + pos.getBrokerage() + 
                      "  so cannot be added to " + order.getPortfolio() + "  \n  as each stock can only be held in one brokerage\n ");
                  
                  return pos;
              }
          }
          
          // Signed sum: buys are positive, sells and shorts negative, e.g. 10 held plus an order
          // of -4 gives 6.
          double newShares = order.getShares() + pos.getShares();
          // True when the sign flips: long 10 with an order of -20 gives -10; short -10 with +15
          // gives 5.
          boolean isReversal = (newShares < 0) == pos.isLong();
          
          if (newShares == 0) {
              // Close out, selling all shares we have
              removePosition(order.getTickerId());
              // Already out of the map, but returned with end price and date set, which marks it
              // as closed for the caller.
              pos.endPrice = order.getPrice();
              pos.end = order.getDate();
          } else if (isReversal) {
              // Was long, should now be short or vice versa, e.g. start with +10 now are at -10.
              // Treated as a fresh start for cost and date, but kept as the same position
              pos.avgCost = order.getPrice();
              pos.start = order.getDate();
              pos.setShares((int) newShares);

          } else {
              int newerPos = (int)(order.getShares() + pos.getShares());
              
              // can only average cost positions of the same trade type
              if (pos.getPositionType() == order.getPositionType()) {
               // The old cost times the old share count plus the order's absolute buying-power
               // change, over the new count: 10 shares at 100 plus a buy costing 600 gives (1000 +
               // 600) / 15 ≈ 106.67. The absolute values let shorts, with negative counts, come
               // out positive.
               pos.avgCost = Math.abs(
                  ( 
                  Math.abs(pos.avgCost * pos.getShares()) + Math.abs(order.getBuyingPowerChange())
                  ) / 
                  newerPos);
              } 
              
              // When the types differ, only the share count changes and the old cost stays.
              pos.setShares(newerPos);
          }
      }
      
      return pos;
    }

    /**
     * Finds each column by header once, turns every row into a position and hands it to the
     * visitor, ignoring its return value. A row whose End_Type is not 'still holding' also gets
     * End_Price and End_Date, and Start_Price becomes the average cost. A failure in any row,
     * including one thrown by the visitor, is reported as a UserException naming the ticker, and
     * the loop moves on.
     */
    protected void visitFromPython(EyeTable tabular, Lambda<EyePosition> visitor){
        int tickerCol = tabular.findColumn("TickerId");
        int shareCol = tabular.findColumn("Shares");
        int endType = tabular.findColumn("End_Type");
        int startDate = tabular.findColumn("Start_Date");
        int endDate = tabular.findColumn("End_Date");
        int startPrice = tabular.findColumn("Start_Price");
        int endPrice = tabular.findColumn("End_Price");
        
        
        
        for(int count = 0; count < tabular.size(); count++){
            EyePosition pos = new EyePosition();
            
            try {
                pos.setTicker((String) tabular.get(count, tickerCol));
                pos.setShares(tabular.getInt(count, shareCol));
                
                // Closed positions also carry an end price and date
                if(!tabular.get(count, endType).equals("still holding")){
                    pos.endPrice = tabular.getDouble(count, endPrice);
                    pos.end = tabular.getDate(count, endDate);
                }
                
                pos.start = tabular.getDate(count, startDate);
                pos.avgCost = tabular.getDouble(count, startPrice);
                
                visitor.apply(pos);
            } catch(Throwable t){
                ServiceEnv.report(new UserException("Cannot import trade for " + pos.getTicker(), t));
            }
        }
    }

}
