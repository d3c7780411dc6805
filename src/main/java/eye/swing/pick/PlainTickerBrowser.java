/*
 * A panel with one label that shows a ticker's delayed real-time price, fetched on an EyeWorker.
 * setTicker shows a loading message at once; done() then shows the price and pushes it into the
 * ticker's position. It runs priceAdjusted only when the position reports a change and the label
 * is visible.
 */
package eye.swing.pick;

import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.NumberUtil;
import eye.util.logging.Log;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class PlainTickerBrowser extends EyePanel {
	
	JLabel content = new JLabel();
	public Runnable priceAdjusted;

	public PlainTickerBrowser() {
		super(new BorderLayout());
		add(content);
	}
	
	public void setTicker(final TickerService.Ticker ticker) {
		content.setText("<HTML>Loading  Real Time Price... <br>" + Styles.Fonts.s2("(delayed up to 15 minutes)")) ;
		EyeWorker worker = new EyeWorker() {
			// Stays 0 if the fetch throws (the error is logged), so done() shows the not-available
			// message.
			double price;
			
			@Override
			protected void doInBackground() {
				try
				{
					price = TickerService.get().getRealTimePrice(ticker);
				} catch (Throwable e){
					Log.config(e,"tearSheet");
	
				}

			}

			@Override
			protected void done() {
				if (price > 0) {
					content.setText("Real Time Price: " + NumberUtil.formatCash(price) + "(delayed up to 15 minutes)");
			
					content.setForeground(Colors.realTimePrice);
					content.setFont(Styles.Fonts.block);
					EyePosition position = PositionService.get()
							.getPosition(ticker);

					// setCurPrice's boolean result gates the callback, and priceAdjusted may be
					// null.
					if (position != null && position.setCurPrice(price))
						if (content.isVisible())
							if (priceAdjusted != null)
								priceAdjusted.run();

				} else
					content.setText("<HTML>Sorry, real time price is not available");
			
			}
		};
		worker.execute();
		
		
	}

	

}
