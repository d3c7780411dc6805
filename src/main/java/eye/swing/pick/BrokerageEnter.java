/*
 * Buy or short dialog for one ticker. createContent builds the money, shares, short, limit and
 * estimate widgets, asks the brokerage to check a buy for the saved buy amount, and keeps OK
 * disabled until a valid order comes back. The money field and the shares field both drive the
 * order: money is turned into a share count by the order, and the short checkbox and the sign of
 * the count are kept in step by setSharesValue and the checkbox listener. Submitting hands myOrder
 * to the brokerage and hides the popup when the callback runs.
 */
package eye.swing.pick;

import eye.service.ServiceEnv;
import eye.service.integration.EyeOrder;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.ScaledDim;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyePanel;
import eye.util.NumberUtil;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

public final class BrokerageEnter extends BrokerageDialog {

	private final TickerService.Ticker ticker;

	private JCheckBox isShort;

	public BrokerageEnter(final TickerMapPopup popup, TickerService.Ticker ticker) {
		super(popup);
		this.ticker = ticker;
	}

	@Override
	protected JComponent createContent() {

		cur = new EyePanel(new VerticalLayout());

		// When the brokerage is not ready it reports, starts a reconnect and cancels, though the
		// content is still built and returned.
		if (!brokerage.isReady()) {
			SwingRenderingService
					.get()
					.report(
							"I'm sorry, the connection to your brokerage broke. We're trying to reconnect, try again soon...");
			brokerage.connect();
			callCancel();// our broker down, so call this dead.
		}

		setTitle("Loading...");

		setPreferredSize(new ScaledDim(600, 400));

		// Order matters: createIsShort creates tradingOptions, which createLimit then fills.
		createMoney();
		createShares();
		createIsShort();
		createLimit();
		createEstimatedValue();
		// Results are handled through LazyAction. A duplicate refreshes the popup row and shows an
		// error; an error order is installed so its message can be reported; otherwise
		// updateMoney(true) derives shares from the money field and OK is enabled.
		brokerage.checkBuy(ticker, brokerage.getBuy(), new Callback<EyeOrder>() {
			@Override
			public void call(final EyeOrder order) {
				new LazyAction() {
					@Override
					public void run() {

						assert shares != null;
						if (order.duplicate) {
							buy();
							error("You already have a pending order for "
									+ ticker
									+ " so we don't want to place another");
						} else if (order.isError()) {
							setMyOrder(order);
							reportOrder();
						} else {
							setTitle("Buy " + ticker.getSymbol() + "("
									+ order.company + ")");
							assert shares != null;
							setMyOrder(order);
							updateMoney(true);
							okButton.setEnabled(true);
						}
					}
				};
			}

			@Override
			public void onError(final Throwable e) {
				new LazyAction() {
					@Override
					public void run() {
						callCancel();
						ServiceEnv.report(e);
					}
				};
			}
		});

		// Stays disabled until the buy check succeeds.
		okButton.setEnabled(false);

		return cur;
	}

	@Override
	protected String emitAction() {
		return myOrder.getPositionType().emitBuyButton();
	}

	@Override
	protected void hookupEnter() {
	}

	/**
	 * Returns false and disables OK with Working... so the order cannot be sent twice; the
	 * callback later reports, cleans up and hides the popup.
	 */
	@Override
	protected boolean run() {

		brokerage.submitEnterOrder(myOrder, new Callback<EyeOrder>() {
			@Override
			public void call(final EyeOrder order) {
				assert !SwingUtilities.isEventDispatchThread() : " should not be on swing rendering thread";

				new LazyAction() {
					@Override
					public void run() {
						// Duplicates and submitted or done orders update the popup's row through
						// buy.
						if (order.duplicate) {
							buy();
						} else if (order.isError()) {
							reportOrder();
						} else if (order.isSubmitted() || order.isDone()) {
							buy();
							reportOrder();
						} else {
							Log.config("How did we get here? with " + order,
									"brokerage");
						}

						cleanup();
						if (popup.isShowing()) {
							popup.hide();
						}

					}
				};

			}
		});

		okButton.setText("Working...");
		okButton.setEnabled(false);

		return false;
	}

	@Override
	protected void updateShares() {
		// A typed share count replaces the money-derived one, so the money field is blanked rather
		// than left showing a different amount.
		money.setText("");
		super.updateShares();
	}

	@Override
	protected boolean useLessThanOnLimit() {
		return myOrder.isShort();
	}

	@Override
	void setSharesValue(int n) {
		Log.config("set shares value" + n, "brokerage");
		// Keeps the checkbox matching the sign: -10 checks it, 10 clears it.
		isShort.setSelected(n < 0);
		super.setSharesValue(n);
		if (myOrder.isShort()) {
			limitLabel.setText("Short when at or above:");
		} else {
			// buying
			limitLabel.setText("Buy when at or below:");
		}
	}

	JTextField money;

	private void buy() {
		// Reference comparison: popup.buy runs only while the popup still shows the row this
		// dialog was opened for.
		if (popup.rowId == rowId) {
			// updating table, since we are still in focus for our original
			// rowId
			popup.buy();
		}
	}

	private void createIsShort() {
		Log.config("create is short", "brokerage");
		createTradingOptions();

		isShort = new JCheckBox("Short " + ticker.getSymbol());
		isShort.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final int n = getSharesValue();
				// Checking negates a positive count (10 becomes -10) and unchecking makes a
				// negative count positive; a zero count is left alone.
				if (isShort.isSelected()) {
					if (n > 0) {
						final int n2 = n * -1;
						Log.config("shorting " + ticker + ":" + n2,
								"brokerage");
						setSharesValue(n2);
					}
				} else {
					if (getSharesValue() < 0) {
						// previously set as a short
						final int n2 = Math.abs(n);
						Log.config("buying " + ticker + ":" + n2, "brokerage");
						setSharesValue(n2);
					}
				}
			}
		});

		tradingOptions.add(isShort);
	}

	private void createMoney() {
		// Prefilled with the brokerage's saved buy amount.
		money = addTextField(
				"Requested Holding(using aprox. share price)",
				NumberUtil.formatCash(brokerage.getBuy()));

		new TextFieldChanged(money) {
			@Override
			public void doAction(String s) {
				updateMoney(isFocusLost);
			}
		};
	}

	/**
	 * update eyeorder based on the value in the money field
	 * 
	 * @param isFocusEvent
	 */
	private void updateMoney(boolean isFocusEvent) {
		// Parses the money text, stores it as the brokerage's buy amount and lets the order
		// compute shares from it, negating them when short: 20 shares with the box checked become
		// -20. Parse errors are reported only on focus loss, since partial typing fails often.
		if (myOrder == null) {
			return;
		}
		final String text = money.getText();
		try {
			double value = NumberUtil.parseCash(text);
			if (isFocusEvent) {
				money.setText(NumberUtil.formatCash(value));
			}
			brokerage.setBuy(value);

			// keep the order in sync
			myOrder.calcShares(value);
			int n = (int) myOrder.getShares();

			if (isShort.isSelected()) {
				n *= -1;
			}
			setSharesValue(n);

		} catch (Throwable t) {
			if (isFocusEvent) {
				report("Could not parse " + text);
			} else {
				Log.config(t, "control.flow");
			}
		}
	}

}
