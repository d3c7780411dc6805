/*
 * Builds the popup's buttons for one ticker row of a watch map, choosing them by the signal in
 * that row of the page's ticker table. doBegin reads the row's action and position type into
 * status and shorted. addButtons and createOverview later read both fields. addButtons then reads
 * the label, row id, reasons and pick id, and routes to enter, exit or hold, which add colored
 * buttons, or brokerage buttons when a live brokerage holds the position. Most buttons are
 * SignalButtons: they send their signal through the data service in the background, then either
 * report the server's text or run their own doFinish.
 */
package eye.swing.pick;

import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.OrderVodel;
import eye.page.stock.RefVodel;
import eye.page.stock.TickerListVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.SignalReason;
import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeServerButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.stock.ImportStockDialog;
import eye.swing.strack.SecView;
import eye.swing.treemap.WatchMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class WatchMapPopup extends TickerMapPopup<WatchMapView> {

	/**
	 * Parsed from the row's action in doBegin; it picks the branch in addButtons and the company
	 * label in createOverview.
	 */
	Signal status;
	private String tickerLabel;

	private EyeButton buy;
	/**
	 * Read from the row's PickId in addButtons and sent with every signal.
	 */
	Long pickId;
	/**
	 * The row's reason strings; exit turns numeric ids and the trading-model marker into links and
	 * every other reason into a plain label.
	 */
	private String[] reasons;
	
	/** true for short positions, otherwise long */
	boolean shorted;
	
	/**
	 * Sends each signal through processSignal.
	 */
	private final EditorDataService data = (EditorDataService) Env.getDataService();
	
	private final HasWatchMapPage page = (HasWatchMapPage)Env.getPage();

	/**
	 * When set, hold offers a simulator import button instead of a userSell signal button.
	 */
	boolean inBrokerageWatchlist;

	private EyeButton sell;
	
	public WatchMapPopup(WatchMapView view) {
		super(view);
	}

	/**
	 * Creates the buy button if enter has not, then fires it with a null event as if it were
	 * clicked.
	 */
	@Override
	public void buy() {
		if (buy == null) {
			createBuy();
		}
		buy.actionPerformed(null);
	}
	

	/**
	 * Replaces any earlier buy button; on a null server result it registers the buy for this row
	 * in the view's vodel.
	 */
	public void createBuy() {
		buy = new SignalButton(Signal.buy) {
			@Override
			protected void doFinish() {
				registerBuy();
			}
		};

	}


	/**
	 * A row with no action is reported to admins and the popup is cancelled before the base setup
	 * runs. Example: position-type "Short" sets shorted, while any other value or none means a
	 * long position.
	 */
	@Override
	public void doBegin() {
		HashMap<String, Object> data = (HashMap<String, Object>)getPage().tickers.getValue();
		String action = (String)data.get("action");
		if (action == null) {
			ServiceEnv.adminReport("We got a null action from " + data);
			cancel();
			return;
		}
		this.status = Signal.parse(action);
		String positionType = (String)data.get("position-type");
		if (EyePosition.Type.Short.name().equals(positionType)) {
			shorted = true;
		} else {
			shorted = false;
		}
		super.doBegin();
	}

	/**
	 * Adds a never-buy button, then either a brokerage entry or the plain buy button labelled by
	 * status.
	 */
	public void enter(MigPanel children) {
		SignalButton neverBuy = new SignalButton(Signal.neverBuy) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The row is dropped and the page told first, then super sends the signal and
				// hides the popup.
				view.removeSelected(); // eagerly remove
				((HasWatchMapPage) Env.getPage()).neverBuy(tickerId);
				super.actionPerformed(e);
			}
			@Override
			protected void doFinish() {
				S.updateTimer.restart();
			}
			@Override
			protected String doInBackground() {
				Long watchlistId = getWatchlistId();
				return data.processSignal(watchlistId, signal, tickerId, tickerLabel, pickId);
			}
		};
		confButton(neverBuy, Signal.neverBuy, tickerLabel);
		wrapColoredButton(children, neverBuy, Colors.redBackground);
		if (offerBrokerageEnter()) {
			enterBrokerage(children, false);
		} else {
			createBuy();
			confButton(buy, status, tickerLabel);
			wrapColoredButton(children, buy, Colors.greenBackground);
		}
	}


	/**
	 * Blacklisting reasons become navigation buttons; with none, a whitelist button is offered
	 * instead. A brokerage pair or a plain sell button follows either way.
	 */
	public void exit(MigPanel children) {
		
		List<EyeRef> refs = new ArrayList<EyeRef>();
		for (String reason : reasons) {
			if (EyeData.id.matches(reason)) {
				EyeRef ref = NavService.get().ensureRef(Long.valueOf(Long.parseLong(reason)));
				// An id that NavService cannot resolve is dropped, and navigation is flagged for a
				// refresh.
				if (ref == null) {
					NavService.get().needsUpdate = true;
				} else {
					refs.add(ref);
				}
			} else if (SignalReason.tradingmodel.equals(reason)) {
				// The trading-model reason links to the page's current trading model ref.
				refs.add(((RefVodel)Env.require("tradingModel")).getValue());
			} else {
				JLabel label = new JLabel(SignalReason.getLabel(reason));
				moreInfo.add(label);
			}
		}
		
		if (refs.size()>0) {
			MigPanel blacklist = new MigPanel(new LC().width("300px:300px:500px").wrapAfter(2)); /* limit to two column but width can shrink */
			blacklist.setBorder(new EyeTitledBorder("Blacklisted by"));
			moreInfo.add(blacklist);
			final List<EyeRef> blackList = refs;
			for (EyeRef blackNode: blackList) {
				EyeButton blackButton = new EyeButton() {
					@Override
					public void actionPerformed(ActionEvent e) {
						NavService.get().goForward(blackNode);
					}
				};
				blackButton.setButtonStyle(3);
				blackButton.setText(blackNode.recordLabel);
				blackButton.setToolTipText("<HTML><div width=400px>" + blackNode.recordDescription);
				blacklist.add(blackButton);
			}

		} else {
			SignalButton whitelistButton = new SignalButton(Signal.whitelist) {
				@Override
				protected void doFinish() {
					// On a null result the row's action becomes hold, and on a WatchlistPage the
					// ticker is added to the whitelist list as well.
					getPage().tickers.updateById(rowId, "action", Signal.hold.name());
					if (WatchMapPopup.this.page instanceof WatchlistPage) {
						TickerListVodel tlv = ((WatchlistPage)WatchMapPopup.this.page).whitelist;
						tlv.addValue(TickerService.get().getTickerById(tickerId));
						tlv.maybeFireValueChange(false);
					}
				}
			};
			confButton(whitelistButton, Signal.whitelist, tickerLabel);
			wrapColoredButton(children, whitelistButton, Colors.greenBackground);
		}
	
		// The exit button goes in cell (1,0) beside the brokerage entry button.
		if (offerBrokerageExit()) {
			enterBrokerage(children, true);
			exitBrokerage(children, 1);
		} else {
			sell = new SignalButton(Signal.sell) {
				@Override
				protected void doFinish() {
					// The sold row is dropped and the account flagged for reload.
					view.removeSelected();
					page.accountNeedsReload();
				}
			};
			// Configured with status rather than Signal.sell, so its label follows the row's own
			// exit signal.
			confButton(sell, status, tickerLabel);
			wrapColoredButton(children, sell, Colors.redBackground);
		}
	}
	
	

	public void registerBuy() {
		view.vodel.registerBuy(rowId);
	}
	@Override
	public boolean run() {
		return false;
	}
//	wrapColoredButton applies a consistent design for the buttons in watchlist
	public void wrapColoredButton(MigPanel children, EyeButton button, Color col) {
		
		children.add(button.wrap(col, Color.BLACK));
	}

	/**
	 * Reads the row before branching; PickId must be present as a Number because it is unboxed
	 * unconditionally. On an unsaved page an enter or exit signal shows only a save-first message
	 * and hold adds nothing. The chart link is added in every case.
	 */
	@Override
	protected void addButtons(MigPanel children) {
		HashMap<String, Object> data = (HashMap<String, Object>)getPage().tickers.getValue();
		tickerLabel = (String)data.get("Ticker");
		rowId = data.get(TickerService.ROW_ID);

		reasons = (String[])data.get("reason");

		pickId = ((Number)data.get("PickId")).longValue();
		if (status.isEnter()||status.isExit()) {
			if (Env.getPage().isNewRecord()) {

				JLabel cant = new JLabel("You must save before you buy/sell");
				cant.setFont(Styles.Fonts.input);
				children.add(cant);
			} else if (status.isEnter()) {
				enter(children);
			} else if (status.isExit()){
				exit(children);
			}

		} else if (status == Signal.hold) {
			if (!Env.getPage().isNewRecord()) {
				hold(children);
			}
		}
		EyeButton chart = new EyeButton("View chart") {
			@Override
			public void actionPerformed(ActionEvent e) {
				hide();
				view.gotoPick();
			}
		};
		
		children.add(chart.actionWrap(EyeType.stockPick.name(), Colors.hyperlink), new CC());

	}

	/**
	 * Example: an exit on a short position shows "Cover " plus the company in red; buy on a long
	 * one shows "Buy " plus the company in green. Any other status keeps the text and turns it
	 * black.
	 */
	@Override
	protected void createOverview(EyePanel children) {
		SecView secView = (SecView) SwingRenderingService.get().ensureWidget(page.currentSec);
		if (status.isExit()) {
			String prefix = "Sell ";
			if (shorted) {
				prefix = "Cover ";
			}
			secView.company.setText(prefix + ticker.getCompany());
			secView.company.setForeground(Colors.redText);
		} else if (status==Signal.buy) {
			secView.company.setText(getBuyLabel() + ticker.getCompany());
			secView.company.setForeground(Colors.greenText);
		} else {
			secView.company.setForeground(Color.black);
		}
		children.add(secView);
		addPositionInfo(children);
	}

	@Override
	protected String getBuyLabel() {
		if (shorted) {
			return "Short ";
		}
		return "Buy ";
	}
	
	/**
	 * The watchlist is the current page's record, so an unsaved page gives its unsaved id.
	 */
	protected Long getWatchlistId() {
		return Env.getPage().getRecordId();
	}

	protected String getWatchlistLabel() {
		return Env.getPage().getLabel();
	}
	
	/**
	 * True only when a brokerage service exists and is live, a position exists, and the position's
	 * brokerage label equals the service's; a mismatch is logged as a warning.
	 */
	protected boolean offerBrokerageExit() {
		BrokerageService bs = BrokerageService.get();
		if (bs!=null && BrokerageService.isLive()) {
			final EyePosition position = getPosition();
			if (position!=null) {
				boolean same = position.getBrokerage().equals(bs.getPosLabel());
				if (!same) {
					Log.warning("brokerage is not same account " + position.getBrokerage() + " vs " + bs.getPosLabel());
				}
				return same;
			}
		}
		return false;
	}

	
	/**
	 * Adds nothing without a position. The button opens a BrokerageExit dialog; while the service
	 * is not ready it stays disabled and a connection is started.
	 */
	private void exitBrokerage(MigPanel children, int row) {
		final BrokerageService bs = BrokerageService.get();
		final EyePosition position = getPosition();
		if (position!=null) {
			EyeButton sell = new EyeButton(position.getPositionType().emitSellButton() + tickerLabel) {

				@Override
				public void actionPerformed(ActionEvent e) {
					BrokerageExit bu = new BrokerageExit(WatchMapPopup.this, position);
					bu.display();
				}
				
			};
			if (!bs.isReady()) {
				sell.setEnabled(false);
				bs.connect();
			}
			children.setOpaque(true);
			sell.asRaised();
			sell.setIcon(ImageUtil.getScaledIcon(bs.getIcon(), 20, 20));
			children.add(sell, new CC().cell(row, 0).grow());
		}
		
	}

	/**
	 * A matching live brokerage gets brokerage buttons. Otherwise a brokerage watchlist gets a
	 * simulator import button, and every other case gets a userSell signal button. A brokerage
	 * entry may be added after any of these.
	 */
	private void hold(MigPanel children) {
		if (offerBrokerageExit()) {
			enterBrokerage(children, true);
			exitBrokerage(children, 1);
		} else if (inBrokerageWatchlist) {
			// Only a HoldingPage whose watchlist label starts with "Simulator" gets the button;
			// otherwise this branch adds nothing.
			if (getWatchlistLabel().startsWith("Simulator") && Env.getPage() instanceof HoldingPage) {
				String verb = shorted ? "Cover" : "Sell";
				EyeButton import2Sim = new EyeButton() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The popup is closed before the deferred action opens the import dialog.
						cancel();
						new LazyAction(){
							@Override
							public void run() {
								OrderVodel order = OrderVodel.ensureNewImportOrder();
								order.ticker.setValue(tickerId, false);
								// The held shares are negated to close the position, e.g. 100 held
								// becomes an order of -100.
								order.shares.setValue(
										PositionService.get().getPosition(tickerId).getShares()*-1, false);
								new ImportStockDialog().display();
							}
						};
					}
				};
				confButton(import2Sim, Signal.userSell, tickerLabel);
				import2Sim.setText(verb);
				import2Sim.setToolTipText(verb + " " + tickerLabel + " by adding a trade");
				wrapColoredButton(children, import2Sim, Colors.redBackground);
			}
		} else {
			SignalButton sb = new SignalButton(Signal.userSell) {
				@Override
				protected void done(String result) {
					SwingRenderingService.get().report(result);
					if (result.contains("whitelist")) {
						if (page.whitelist!=null  && page.whitelist.isRendered()) {
							page.whitelist.removeValue(TickerService.get().getTickerById(tickerId));
							page.whitelist.maybeFireValueChange(false);
							page.accountNeedsReload();
						}
					} else {
						if (page instanceof WatchlistPage) {
							TickerListVodel blacklist = ((WatchlistPage)page).blacklist;
							blacklist.addValue(TickerService.get().getTickerById(tickerId));
							blacklist.maybeFireValueChange(false);
						}
					}
					view.removeSelected();
					S.updateTimer.restart(6000);
				}
				@Override
				protected void doFinish() {
				}
			};
			confButton(sb, Signal.userSell, tickerLabel);
			sb.setToolTipText(
					"Sell " + tickerLabel + " either by removing it from the whitelist or blacklisting it");
			wrapColoredButton(children, sb, Colors.redBackground);
		}
		if (offerBrokerageEnter()) {
			enterBrokerage(children, false);
		}
	}
	
	/**
	 * A server button whose background work sends its signal for the current watchlist and ticker.
	 */
	public abstract class SignalButton extends EyeServerButton<String> {

		Signal signal;
		String message;

		public SignalButton(Signal signal) {
			this.signal = signal;
		}

		/**
		 * The timer check and account flag come before the background call starts; the popup hides
		 * right after.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			S.updateTimer.check(3000);
			((HasWatchMapPage) Env.getPage()).accountNeedsReload();
			super.actionPerformed(e);
			getPage().crumbs.updateOnReload();
			hide();
		}

		protected abstract void doFinish();
		@Override
		protected String doInBackground() {
			Long watchlistId = getWatchlistId();
			// With no saved watchlist id (none, or zero or less) no signal is sent, and the null result
			// then runs doFinish.
			if (watchlistId != null && watchlistId>0) {
				return data.processSignal(watchlistId, signal, tickerId, tickerLabel, pickId);
			}
			return null;
		}
		@Override
		protected void done(String result) {

			S.root.docker.alertPanel.hideAlert();
			
			if (result !=null) {
				SwingRenderingService.get().report(result);
			} else {
				doFinish();
			}
		}
	}
}
