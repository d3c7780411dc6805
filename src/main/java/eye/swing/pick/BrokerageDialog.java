/*
 * Shared base for the buy and sell order dialogs: it builds the shares, limit and estimate widgets
 * and keeps an EyeOrder in step with what the user types. Subclasses call the create methods while
 * building content, then pass in the brokerage's order with setMyOrder; until then myOrder is null
 * and field edits are ignored. Text edits go through TextFieldChanged into updateShares or
 * updateLimit, which write to myOrder and then call updateEstimate to redraw the summary label.
 * createTradingOptions must run before createLimit, and createLimit and createEstimatedValue
 * before setMyOrder or updateEstimate, since those use the widgets they create.
 */
package eye.swing.pick;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialLineBorder;

import eye.service.integration.BrokerageService;
import eye.service.integration.EyeOrder;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

/**
 * common buttons for types of brokerage orders
 * 
 */
public abstract class BrokerageDialog extends EyeDialog {

	protected final BrokerageService brokerage = BrokerageService.get();
	protected final TickerMapPopup popup;
	protected final TickerMapView view;
	protected JLabel estimatedValue;

	/**
	 * Null until a subclass calls setMyOrder with the brokerage's answer; updateShares and
	 * updateLimit return early while it is null.
	 */
	protected EyeOrder myOrder;
	/**
	 * The popup's row when the dialog opened, kept so later code can tell whether the popup still
	 * points at the same row.
	 */
	protected final Object rowId;

	protected JTextField shares;
	/**
	 * Last count given to setSharesValue; BrokerageEnter stores shorts as negative counts here.
	 */
	private int sharesValue;
	protected JTextField limit;
	protected JLabel limitLabel;
	MigPanel tradingOptions;

	public BrokerageDialog(final TickerMapPopup popup) {
		this.view = popup.view;
		this.rowId = popup.rowId;
		this.popup = popup;
	}

	/**
	 * Adds to tradingOptions, so createTradingOptions must have run first.
	 */
	public void createLimit() {
		limitLabel = new JLabel("Limit");
		tradingOptions.add(limitLabel);
		tradingOptions.add(createLimitField(), new CC().width("100px"));
	}

	public JTextField createLimitField() {
		limit = new JTextField();
		// Changed text is applied to the order; on focus loss updateLimit also rewrites the field
		// in normalized form.
		new TextFieldChanged(limit) {
			@Override
			public void doAction(String s) {
				updateLimit(s, isFocusLost);
			}
		};
		return limit;
	}

	public void createShares() {
		shares = addTextField("Shares", null);
		// Enter applies the count even when the text is unchanged, which the change listener below
		// would skip.
		shares.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateShares();
			}
		});

		new TextFieldChanged(shares) {
			@Override
			public void doAction(String s) {
				clearWarning(shares);
				updateShares();
			}
		};
	}

	public void createTradingOptions() {
		tradingOptions = new MigPanel();
		addSep("Trading Options");
		cur.add(tradingOptions);
	}

	/**
	 * Shows the order's message through a LazyAction created with 2000, reading the message again
	 * when it runs and skipping it if it is null by then.
	 */
	public void reportOrder() {
		if (StringUtil.hasContent(myOrder.getMessage())) {
			new LazyAction(2000) {
				@Override
				public void run() {
					if (myOrder.getMessage() != null) {
						SwingRenderingService.get().report(
								myOrder.getMessage());
					}
				}
			};
		}
	}

	/**
	 * Rebuilds the HTML summary from myOrder and records the total in estimateTotal. The per-share
	 * price is the estimate, or the limit when one is set below it: estimate 50, limit 45 and 10
	 * shares give 45 per share and 450 total. A NaN limit fails the > 0 checks, so no limit line
	 * is shown.
	 */
	public void updateEstimate() {
		final double value = myOrder.estimatePerShare;
		assert value != 0;

		String html = "<html>" + Styles.Fonts.s6(emitAction()
				+ ObjectUtil.format(Math.abs(myOrder.getShares()))
				+ " shares of " + myOrder.ticker);

		if (myOrder.limit > 0) {
			String s;
			// False from useLessThanOnLimit shows the at-most sign, true shows the at-least sign.
			if (!useLessThanOnLimit()) {
				s = "\u2264";
			} else {
				s = "\u2265";
			}
			html += "<br>Only when share price " + s + " "
					+ NumberUtil.formatCash(myOrder.limit);
		}
		html += "</font>";

		double value2 = value;
		if (myOrder.limit > 0 && myOrder.limit < value) {
			value2 = myOrder.limit;
		}

		// Shorts hold negative counts, so the count is made positive for the cost: -10 shares at
		// 45 gives 450.
		int n = (int) myOrder.getShares();
		if (myOrder.isShort()) {
			n = Math.abs(n);
		}
		final double estimate2 = value2 * n;
		myOrder.estimateTotal = estimate2;

		html += "<br> Estimated cost:" + NumberUtil.formatCash(estimate2)
				+ "<br> Estimated per share: " + NumberUtil.formatCash(value2);

		estimatedValue.setText(html);
	}

	@Override
	protected void addMoreButtons(final ButtonPanel buttonPanel) {
		buttonPanel.add(new EyeButton("Show balance") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				BrokerageService.get().showAccountDetails();
			}
		}, 0);
	}

	protected void createEstimatedValue() {

		estimatedValue = new JLabel();
		estimatedValue.setFont(Styles.Fonts.fieldLabel);
		// Stays until the first updateEstimate replaces it.
		estimatedValue.setText("Loading...");
		estimatedValue.setBorder(new EmptyBorder(10, 10, 10, 10));

		addSep("Order");

		EyePanel estimatePanel = new EyePanel(estimatedValue,
				new GridBagLayout());
		estimatePanel.setBorder(new PartialLineBorder(Colors.alertBorder, 4,
				true));
		estimatePanel.setUI(Colors.alertUI.copy());

		cur.add(new EyePanel(estimatePanel));
	}

	protected abstract String emitAction();

	/**
	 * Requires createLimit to have run; the limit widgets are hidden when the order does not
	 * support limits.
	 */
	protected void setMyOrder(final EyeOrder order) {
		myOrder = order;
		assert order.estimatePerShare != 0;
		limitLabel.setVisible(order.supportLimit);
		limit.setVisible(order.supportLimit);
	}

	/**
	 * as we validate this, we normalize it as well
	 * 
	 * @param text
	 */
	protected void updateLimit(String text, boolean focusLost) {
		// Empty text, zero or negative values all mean no limit, stored as NaN. A parse failure
		// while typing is only logged and leaves the previous limit in place; on focus loss it
		// resets the limit, reports the text and clears the field. The estimate is redrawn in
		// every case once myOrder is set.
		if (myOrder == null) {
			return;
		}
		try {
			double value = Double.NaN; // no limit
			if (StringUtil.isEmpty(text)) {
				// no limit
			} else {
				value = NumberUtil.parseCash(text);
				if (value <= 0) {
					// user entered something that was invalid, we treat this as
					// "no limit"
					value = Double.NaN;
				}
			}
			myOrder.limit = value;

			// normalize text if focus was lost
			if (focusLost) {
				if (value > 0) {
					limit.setText(NumberUtil.formatCash(value));
				} else {
					limit.setText("");
				}
			}

		} catch (Throwable t) {
			double value = Double.NaN; // no limit
			if (focusLost) {
				myOrder.limit = value;
				report("Could not parse " + text);
				if (focusLost) {
					limit.setText("");
				}
			} else {
				// we willsee this all the time when typing
				Log.config(t, "control.flow");
			}
		}
		updateEstimate();
	}

	protected void updateShares() {
		if (myOrder == null) {
			return;
		}
		String s = shares.getText();
		if (StringUtil.isEmpty(s)) {
			setSharesValue(0);
		} else {
			// A lone minus sign is the start of a short count, so it is left as typed rather than
			// rejected.
			if (s.trim().equals("-")) {
				// prep for short
				return;
			}
			try {
				int n = NumberUtil.parseInt(s);
				setSharesValue(n);

			} catch (NumberFormatException e) {
				// Unparseable text is reported and the estimate label emptied; the order keeps its
				// previous share count.
				report("Cannot understand '" + s + "'");
				estimatedValue.setText("");
			}
		}
	}

	protected abstract boolean useLessThanOnLimit();

	int getSharesValue() {
		return sharesValue;
	}

	/**
	 * Stores the count, copies it into the order, rewrites the field with the order's formatted
	 * count, then redraws the estimate; myOrder must be set.
	 */
	void setSharesValue(final int sharesValue) {
		this.sharesValue = sharesValue;
		myOrder.setShares(getSharesValue());
		shares.setText(NumberUtil.formatNumber(myOrder.getShares()));
		updateEstimate();
	}

	/**
	 * Calls doAction only when the text differs from the last text it passed on, so key releases
	 * without edits do nothing. Key releases compare raw text; focus loss compares trimmed text
	 * and sets isFocusLost so the callback can normalize the field.
	 */
	public abstract class TextFieldChanged extends KeyAdapter implements
			ActionListener, FocusListener {

		private String value;
		private final JTextField field;

		/** if true, then the callback is happening because of a focus loss */
		public boolean isFocusLost;

		public TextFieldChanged(final JTextField f) {
			this.field = f;
			field.addKeyListener(this);
			field.addFocusListener(this);
		}

		/**
		 * on an action event, act immediately
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {
			callAction();
		}

		/** we optionally reformat because of the action */
		public abstract void doAction(String s);

		@Override
		public void focusGained(final FocusEvent e) {
		}

		@Override
		public void focusLost(final FocusEvent e) {

			final String key = field.getText().trim();
			if (value == null || !value.equals(key)) {
				isFocusLost = true;
				value = key;
				doAction(value);
			}
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			callAction();
		}

		private void callAction() {
			// Cleared so typing callbacks are not taken for focus loss.
			isFocusLost = false;
			if (value == null || !value.equals(field.getText())) {
				value = field.getText();
				doAction(value);
			}
		}
	}
}
