/*
 * Reads the Trades section of an Interactive Brokers CSV statement and turns each row marked Order
 * into a ClientOrder, then hands all of them to SimBrokerageService in one batch. importTrades
 * stores the raw text and getTable cuts the section out as a table. The loop then walks that table
 * through the rowIndex field, which get, getAsDouble and computeType all read, so those helpers
 * only give row data inside that loop.
 */
package eye.simclient;

import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.NumberUtil;
import eye.util.logging.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImportOrdersForIB {
	private static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
	private EyeTable ibImport;
	private int rowIndex;
	private String data;

	
	public double getAsDouble(String name) {
		return NumberUtil.toDouble(get(name));
	}

	/** Import Interactive Brokers transactions from the "Trades" section of the given data.
	 */
	public void importTrades(String rawData) {
		this.data = rawData;
		ibImport = getTable("Trades"); 
		List<StockOrder> orders = new ArrayList<StockOrder>();
		for (rowIndex=0;rowIndex <ibImport.getRowCount();rowIndex++) {
			try {
				if ("Order".equals(get("DataDiscriminator"))) {
					StockOrder order = new ClientOrder();
					
					String symbol = get("Symbol");
					String date = get("Date/Time");
					Date dateObj = DATE_TIME.parse(date);
									
					double shares = getAsDouble("Quantity");
					double basis = getAsDouble("Basis");
					
					order.setTickerId(TickerService.get().getTickerByName(symbol).getId());
					order.setBuyingPowerChange(basis);
					// Price is the unsigned cost per share: a Basis of -1500 for 10 shares gives
					// 150.
					order.setPrice(Math.abs(basis/shares));
					order.setShares(shares);
					order.setDate(dateObj);
					computeType(order);
					orders.add(order);
				}
			} catch (Throwable t) {
				Log.severe("Could not parse " + ibImport.toPrettyStringRow(rowIndex, true), t);
			}
		}
		
    	SimBrokerageService.get().importOrders(orders);
	}

	protected <T> T get(String field) {
		return (T) ibImport.getValueAt(rowIndex, field);
	}
	
	private void computeType(StockOrder order) {
		String code = get("Code");
		// Codes are tested for O before C, so a code holding both becomes ENTER; any other code
		// throws, and importTrades catches and logs it.
		if (code.contains("O"))
			order.setType("ENTER");
		else if (code.contains("C"))
			order.setType("EXIT");
		else 
			throw new IllegalStateException("We do not know how to handle " + code);
	}

	private EyeTable getTable(String name) {
		String tradeStart = "\n" + name;
		// start is the first line beginning with the name, trueStart the last one, and finish the
		// newline that ends that last line, so the slice covers the whole run of section lines;
		// trim then drops the leading newline.
		int start = data.indexOf(tradeStart);
		int trueStart = data.lastIndexOf(tradeStart);
		int finish = data.indexOf("\n", trueStart + tradeStart.length());
		
		String tradeData = data.substring(start, finish+1).trim();
		EyeTable ibImport = TsvLoader.loadCsv(tradeData);
		return ibImport;
	}

}
