/*
 * Moves trades between the portfolio page and tab-separated files. exportTrades writes the page's
 * orders with Company, Symbol, Date, Quantity and Value columns. The static importTrades lets the
 * user pick a file and, on a background PageWorker, sends .csv files to ImportOrdersForIB and all
 * others to the instance importTrades. That method builds orders row by row through the rowIndex
 * field, which get and getAsDouble read. The parsed orders update client positions and go to
 * SimBrokerageService, and the portfolio page reloads when the worker finishes.
 */
package eye.simclient;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.PortfolioPage;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/** Import and export brokerage trades as tsv files. */
public class ImportOrdersForTsv {
	private EyeTable tsvImport;
	private int rowIndex;

	/** Export all the trades of the portfolio page into a tsv file */
	public static void exportTrades() {
		PortfolioPage page = (PortfolioPage)Env.getPage();
		EyeTable table = new EyeTable();
		table.addColumnNames("Company", "Symbol", "Date", "Quantity", "Value");
		EyeTable tableSource = page.orders.getSource().getTable();
		for (int c=0;c<tableSource.getRowCount();c++) {
			TickerService.Ticker ticker = TickerService.get().getTickerById((String) tableSource.getValueAt(c, "ticker-id"));
			// Orders whose ticker id no longer resolves are left out of the file.
			if (ticker ==null)  // quietly skip
				continue;
			
			Date date = (Date) tableSource.getValueAt(c, "date");
			double quantity = (Double) tableSource.getValueAt(c, "shares");
			// Value is unsigned, so a price of 20 with a quantity of -5 exports as 100; in value
			// mode the import reads this column back as the buying-power change.
			double value = Math.abs(((Double) tableSource.getValueAt(c, "price")) * quantity);
			table.addRow(ticker.getCompany(), ticker.getSymbol(), DateUtil.serverFormat.format(date), quantity, value);
		}
		
		JFileChooser chooser = new JFileChooser() {
			@Override
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(parent);
				dialog.setTitle("Export to tsv file");
				return dialog;
			}
		};
		if (chooser.showDialog(S.root, "Export") == JFileChooser.APPROVE_OPTION) {
			FileUtil.save(chooser.getSelectedFile(), table.ensureRawData());
		}

	}
	
	public static void importTrades() {
		// Imports need a live brokerage connection; without one the user gets a message and no
		// file is chosen.
		if (!SimBrokerageService.get().isConnected()) {
			ServiceEnv.report("Can only import trades when contected to brokerage");
			return;
		}
		
		JFileChooser chooser = new JFileChooser() {
			@Override
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(parent);
				dialog.setTitle("Export to Excel file");
				return dialog;
			}
		};
		
		if (chooser.showDialog(S.root, "Import") == JFileChooser.APPROVE_OPTION) {
			String fileName = chooser.getSelectedFile().getAbsolutePath();
			File file = new File(fileName);
			if (!file.exists())
				 throw new UserException(fileName + " does not represent a real file", true);
			
			final String data = FileUtil.load(file);
			// Parsing and importing run off the event thread; done reloads the page only if the
			// current page is still a portfolio page.
			new PageWorker() {
				@Override
				protected void doInBackground() {
					// an Interactive Brokers activity statement comes as a CSV file
					if (fileName.toLowerCase().endsWith(".csv"))
						new ImportOrdersForIB().importTrades(data);
					else
						new ImportOrdersForTsv().importTrades(data);
				}
				@Override
				protected void done() {
					if (Env.getPage() instanceof PortfolioPage)
						Env.getPage().reload(false);
				}
			};
		}
		
}

	public double getAsDouble(String name) {
		return NumberUtil.toDouble(get(name));
	}

	/** Import trades in eye format in tsv 
	 * rawData is the outputted form of the orders page
	 */
	public void importTrades(String rawData) {
		tsvImport = TsvLoader.load(rawData, false);
		List<StockOrder> orders = new ArrayList<StockOrder>();
		SimBrokerageService brokerage = SimBrokerageService.get();
		// A Value column takes precedence over Price when both exist. If both are missing, the
		// exception is thrown outside the row loop, so the whole import stops before any order is
		// built.
		boolean valueMode = tsvImport.containsColumn("Value");
		
		if (!valueMode && !tsvImport.containsColumn("Price"))
			throw new UserException("Import must contain the columns Symbol, Date, Quantity, and either Value or Price", true);
		
		for (rowIndex=0;rowIndex <tsvImport.getRowCount();rowIndex++) {
			try {
				StockOrder order = new ClientOrder();
				order.setPortfolio(brokerage.getPosLabel());
				String symbol = get("Symbol");
				if (StringUtil.isEmpty(symbol))
					throw new UserException("Cannot have an empty ticker", true);
				Date date = tsvImport.getDate(rowIndex, "Date");
									
				double shares = getAsDouble("Quantity");
				// The symbol is resolved as of the trade date; a null result becomes an error for
				// this row only.
				TickerService.Ticker ticker = TickerService.get().requireTickerOnDate(symbol, date);
				if (ticker == null)
					throw new UserException("Could not parse symbol " + symbol, true);
				
				order.setTickerId(ticker.getId());
				order.setShares(shares);
				order.setDate(date);
				if (valueMode) {
					double basis = getAsDouble("Value");
					order.setBuyingPowerChange(basis);
					// A Value of 1000 for 10 shares gives a price of 100.
					order.setPrice(Math.abs(basis/shares));					
				} else {
					order.setPrice(getAsDouble("Price"));
				}
					
				orders.add(order);
			} catch (Throwable t) {
				ServiceEnv.report(t);
			}
		}
		
    	// Both services receive the same list, which holds only the rows that parsed.
    	ClientPositionService.get().updateFromOrders(orders);
    	SimBrokerageService.get().importOrders(orders);
	}

	protected <T> T get(String field) {
		return (T) tsvImport.getValueAt(rowIndex, field);
	}
	

}
