/*
 * Order-entry form with ticker and shares on the first row and price and date below, chained in
 * that focus order through next(). An empty date defaults to now. Each ticker change fetches a
 * real-time price in the background, which is filled in only when the price is still empty, and it
 * switches the ticker instructions between a delisting warning and the default prompt.
 */
package eye.swing.stock;

import eye.page.stock.OrderVodel;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.common.CashBoxView;
import eye.swing.common.DateBoxView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeLabel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.event.ValueChangeEvent;

import java.util.Date;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class OrderView extends AbstractView<OrderVodel> {
	public FieldView ticker;
	public DateBoxView date;

	/**
	 * Renders a view
	 */
	@Override
	public void display() {
		setLayout(new MigLayout(new LC().width("6in").height("1.5in")));
		ticker = (FieldView) renderChild(vodel.ticker);
		add(ticker, new CC().width("50%"));

		final FieldView shares = (FieldView) renderChild(vodel.shares);
		add(shares, new CC().width("50%"));

		MigPanel group = new MigPanel();
		group.setBorder(new EyeTitledBorder("Bought"));
		// The default date is set before the date view is rendered, so the view starts with it.
		if (vodel.date.getValue() == null) {
			vodel.date.setValue(new Date(), false);
		}
		{
			final CashBoxView price = (CashBoxView) renderChild(vodel.price);
			// skip a line for the date, clumsy
			date = (DateBoxView) renderChild(vodel.date);
			CC constraints = new CC().width("50%");

			// newline on price starts the second row, which the date then shares.
			add(price, new CC().width("50%").newline());
			add(date, constraints);
			ticker.next(shares).next(price).next(date);

		}
		add(new EyeLabel("*Use negative shares to indicate a sale/short sale",
				Styles.Fonts.instructions), new CC().dockSouth().alignX(
				"center"));
		vodel.ticker.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent event) {
				OrderView.this.updatePrice();
				// A delisted ticker shows the red warning; any other ticker, or none, gets the
				// default prompt back.
				if (vodel.ticker.getTicker() != null
						&& vodel.ticker.getTicker().isDelisted()) {
					vodel.ticker
							.setInstructions("<HTML> <font color=red> WARNING! This company is delisted</font>");
					ticker.updateInstructions();
				} else if (vodel.ticker.getInstructions() != "Enter Ticker or Company Name") {
					vodel.ticker
							.setInstructions("Enter Ticker or Company Name");
					ticker.updateInstructions();
				}
			}
		});
		// Runs once at display, so a ticker that is already set gets a price too.
		updatePrice();
	}

	public void updatePrice() {
		final TickerService.Ticker ticker = vodel.ticker.getTicker();
		if (ticker != null) {
			new EyeWorker() {
				double price;

				@Override
				protected void doInBackground() {
					price = TickerService.get().getRealTimePrice(ticker);
				}

				@Override
				protected void done() {
					// A price of zero or less leaves the field alone, and a price already entered
					// is never overwritten.
					if (price > 0d) {
						assert vodel != null;
						assert OrderView.this.vodel.price != null;
						if (vodel.price.getValue() == null) {
							vodel.price.setValue(Double.valueOf(price), false);
						}
					}
				}

			}.execute();
		}
	}
}
