/*
 * Sell or cover dialog for an existing position. createContent builds shares, limit and estimate
 * widgets, asks the brokerage to check a sale of the position, and on success fills the share
 * count, limit label and estimate and enables OK with the sell wording. Submitting passes myOrder
 * to the brokerage and, if the dialog is still visible, reports the outcome, hides the popup and
 * cleans up.
 */
package eye.swing.pick;

import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.EyeOrder;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.EyePosition;
import eye.swing.LazyAction;
import eye.swing.ScaledDim;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyePanel;
import eye.util.charactoristic.Callback;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

public final class BrokerageExit extends BrokerageDialog {

	public BrokerageExit(final TickerMapPopup popup, EyePosition p) {
		super(popup);
		position = p;
	}

	@Override
	protected JComponent createContent() {

		cur = new EyePanel(new VerticalLayout());

		// When the brokerage is not ready it reports, reconnects and cancels, yet still builds the
		// content.
		if (!brokerage.isReady()) {
			SwingRenderingService
					.get()
					.report(
							"I'm sorry, the connection to your brokerage broke. We're trying to reconnect, try again soon...");
			brokerage.connect();
			callCancel();// our broker down, so call this dead.
		}

		setTitle("Loading...");
		createShares();
		// Must come before createLimit, which adds to this panel.
		createTradingOptions();
		createLimit();
		tradingOptions.addSep();
		createEstimatedValue();

		if (SimBrokerageService.BLOCK_DAY_TRADES
				&& BrokerageService.get() instanceof SimBrokerageService) {
		}

		assert shares != null;

		setPreferredSize(new ScaledDim(600, 300));

		// A duplicate shows an error without installing the order; an error order is installed so
		// its message can be reported.
		brokerage.checkSell(position, new Callback<EyeOrder>() {

			@Override
			public void call(final EyeOrder order) {
				new LazyAction() {
					@Override
					public void run() {
						if (order.duplicate) {
							error("You already have a pending order to sell "
									+ position.getTicker().getCompany()
									+ " so we don't want to place another");
						} else if (order.isError()) {
							setMyOrder(order);
							reportOrder();
						} else {
							String action = position.getPositionType()
									.emitSellButton();
							setTitle(action
									+ position.getTicker().getSymbol() + "("
									+ order.company + ")");
							assert shares != null;
							// The field shows the whole-number part of the order's share count.
							shares.setText((int) order.getShares() + "");
							okButton.setEnabled(true);
							setMyOrder(order);
							// A short position is closed by covering, so the label wording follows
							// the order's side.
							if (myOrder.isShort()) {
								limitLabel
										.setText("Cover if below or equal:");
							} else {
								limitLabel.setText("Sell if above or equal:");
							}
							updateEstimate();

							okButton.setEnabled(true);
							okButton.setText(action);
							cur.refresh();
						}
					}
				};
			}
		});

		// Disabled until the sale check succeeds; run also treats a disabled OK as already
		// submitted.
		okButton.setText("Submitted...");
		okButton.setEnabled(false);
		assert (!okButton.isEnabled());

		return cur;
	}

	@Override
	protected String emitAction() {
		return myOrder.getPositionType().emitSellButton();
	}

	@Override
	protected boolean run() {
		// A disabled OK means the order was already sent or not yet checked, so the click is
		// refused.
		if (!okButton.isEnabled()) {
			ServiceEnv.report("You already submitted this order");
			return false;
		}

		brokerage.submitSellOrder(myOrder, new Callback<EyeOrder>() {

			@Override
			public void call(final EyeOrder order) {

				new LazyAction() {
					@Override
					public void run() {
						// Results arriving after the dialog closed are dropped.
						if (isVisible()) {
							if (order.isError()) {
								reportOrder();
							} else if (order.isSubmitted()) {
								reportOrder();
							} else if (!order.isDone()) {
								error("Whoops, something went wrong placing when we placed an order for "
										+ order.company
										+ " status: "
										+ order.state);
							}

							if (popup.isVisible()) {
								popup.hide();
							}

							cleanup();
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
	protected boolean useLessThanOnLimit() {
		return !myOrder.isShort();
	}

	JTextField money;
	private final EyePosition position;
}
