/*
 * Builds the popup shown for one ticker on the pick treemap. It holds an HTML info table (or a
 * "Delisted Stock" label), tear-sheet tabs for the filter date and the return date, and action
 * buttons. createPopupTable sets isNan from the row's score, and addButtons reads it to decide
 * whether to offer the graph button. For a debugging account on a connected simulated broker,
 * admin buttons open buy or sell dialogs priced at the row's Close on the range's end date. They
 * do this by setting the simulator's override fields and clearing them in a finally block.
 */
package eye.swing.pick;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EyeRef;
import eye.page.stock.PickMapVodel;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.util.swing.ImageUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class PickMapPopup extends TickerMapPopup {

	/**
	 * Set by createPopupTable when the row's score is NaN; until then it is false, so addButtons
	 * would still offer the graph button.
	 */
	boolean isNan;
	
	PickMapPopup(TickerMapView view) {
		super(view);
	}
	
	/**
	 * Operator precedence makes the label "Buy/Short  More " (no symbol) when moreShares is true,
	 * else "Buy/Short " followed by the symbol, e.g. "Buy/Short IBM".
	 */
	public EyeButton createAdminBuyButton(boolean moreShares, final Date end, final double close) {
		String buyCommand = "Buy/Short ";
		String text = moreShares ? buyCommand + " More " : buyCommand
				+ ticker.getSymbol();
		
		EyeButton buy = new EyeButton(text) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The simulator's next price and date are overridden only while the entry dialog
				// is being displayed; the finally block restores NaN and null even if the dialog
				// throws.
				try {
					SimBrokerageService.get().overrideNextPrice = close;
					SimBrokerageService.get().overrideNextDate = end;
					BrokerageEnter enter = new BrokerageEnter(PickMapPopup.this, ticker);
					enter.display();
					
				} finally {
					
					SimBrokerageService.get().overrideNextPrice = Double.NaN;
					SimBrokerageService.get().overrideNextDate = null;	
				}
			}
			
		};
		
		return buy;

	}

	@Override
	public boolean run() {
		return true;
	}


	@Override
	protected void addButtons(MigPanel content) {
		// Admin buttons get the negation of offerBrokerageEnter as moreShares, so the admin
		// Sell/Cover button appears only when the normal entry button does not.
		if (offerBrokerageEnter())
			enterBrokerage(content, false);
		if (!isNan) 
			createViewGraphButton(content);
		adminBrokerage(content, !offerBrokerageEnter());
	}
	
	/**
	 * Wraps the help text and the tear sheet section for "-score" or "-filter" in HTML coloured by
	 * typeColor, then adds a tab titled "when scored" or "when filtered".
	 */
	protected void addTearSheetTab(JTabbedPane tabs, EyeRef sheetRef, String topic, String tense, String helpText, String typeColor) {
		StringBuilder fullDescription = new StringBuilder();
		fullDescription.append("<HTML><body color=" + typeColor + ">" + helpText);
		
		emitTearSheet(fullDescription, sheetRef, '-' + topic);
		
		JLabel explainQuery = new JLabel(
				fullDescription.toString());
		String title = "<HTML><font color=" + typeColor +"> when " + tense;
		// The test looks for "missing" anywhere in the built text, help text included; a match
		// swaps in a warning header above the same text.
		if (fullDescription.indexOf("missing") == -1)
			addTab(title, explainQuery);
		else
			addTab(title, new JLabel("<HTML><h4>This tear sheet did not not load correctly<br> Look below to see what is missing...<h4/>" + fullDescription));
	}

	/**
	 * Adds nothing unless the account is a debugging one, the broker is a connected
	 * SimBrokerageService, and the range's end date is not today.
	 */
	protected void adminBrokerage(MigPanel content, boolean moreShares) {
		if (EqClientAuthService.get().isDebuggingAccount()) {
			BrokerageService broker = BrokerageService.get();
			if (broker instanceof SimBrokerageService 
					&& broker.isConnected()) {
				
				// The range's high date is the date the simulated trade is made on.
				Date end = ((PickMapVodel) view.getVodel()).range.high.getValue();
				if (DateUtil.isToday(end))
					return;
				
				// The selected row must contain "Close"; it is cast to Double and becomes the
				// override price.
				double close = (Double) getPage().tickers.getValue().require("Close");
				String text = "on " + ObjectUtil
						.format(end, " for ", "$" + close);
				EyePanel admin = new EyePanel(new MigLayout(), "Admin " + text);
				
				EyeButton buy = createAdminBuyButton(moreShares, end, close);
										
				buy.asRaised();
				buy.setIcon(ImageUtil.getScaledIcon(broker.getIcon(), 20, 20));
				admin.add(buy);
				
				content.add(admin, new CC().dockSouth());

				// Sell/Cover is only added when moreShares is true; it looks up the current
				// position for tickerId and opens an exit dialog under the same price and date
				// overrides.
				if (moreShares) {
					
					EyeButton sell = new EyeButton("Sell/Cover") {

						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								SimBrokerageService.get().overrideNextPrice = close;
								SimBrokerageService.get().overrideNextDate = end;
								
								EyePosition eyePosition = PositionService.get()
										.getPosition(tickerId);
								BrokerageExit exit = new BrokerageExit(PickMapPopup.this, eyePosition);
								exit.display();
								
								
							} finally {
								SimBrokerageService.get().overrideNextPrice = Double.NaN;
								SimBrokerageService.get().overrideNextDate = null;	
							}
						}
						
					};
					
					sell.asRaised();
					admin.add(sell);
				}

			} 
		}
	}
	


	@Override
	protected JLabel createPopupTable() {
		PickMapView view = (PickMapView) this.view;
		HashMap row = (HashMap) getPage().tickers.getValue();

		// The row must hold a score, since Double.isNaN unboxes it.
		Double score = (Double) row.get("score");
		this.isNan = Double.isNaN(score);
		JLabel popup;
		if (isNan) {
			popup = new JLabel("<HTML><hr/><h1> Delisted Stock");
		} else {
			StringBuilder s = new StringBuilder("<HTML> <body width=" +  Sizes.scale(450) + "px>");
			view.createInfoTable(row, s);

			popup = new JLabel(s.toString());
			popup.setHorizontalTextPosition(JLabel.CENTER);
			popup.setHorizontalAlignment(JLabel.CENTER);
			popup.setVerticalAlignment(JLabel.TOP);
	
		}
		final BevelBorder popupBorder = new BevelBorder(
				BevelBorder.LOWERED, Color.white, Color.decode("#dddddd"));

		// A lowered bevel plus 15 pixels of padding on top and 5 on the other sides.
		popup.setBorder(new CompoundBorder(popupBorder, new EmptyBorder(15,5,5,5)));
		
		return popup;
	}

	/**
	 * Without filter fields the superclass tabs are used. With an empty tear sheet only a
	 * "details" tab is shown. Otherwise the tabs are the info table plus scored and filtered
	 * tear-sheet tabs.
	 */
	@Override
	protected void doCreateTabs(JTabbedPane tabs) {
		PickMapView view = (PickMapView) this.view;

		if (view.filteredBy.size() == 0) {
			super.doCreateTabs(tabs);
			return;
		}

		EyeRef sheetRef = getPage().tearSheet.getValue();
		if (sheetRef.isEmpty()) {
			addTab("details", createPopupTable());
			return;
		}

		addTab("more...", createPopupTable());

		String helpText = view.formatScoredBy();
		helpText = Styles.Fonts.s5("As of the date returned (" + helpText + ")");
		addTearSheetTab(tabs, sheetRef, "score", "scored", helpText, Colors.scoredOnColor);

		helpText = view.formatFilteredBy();
		helpText = Styles.Fonts.s5("As of the date filtered (" + helpText + ")");
		addTearSheetTab(tabs, sheetRef, "filter", "filtered", helpText, Colors.filteredOnColor);
		
		// Reselects the tab index remembered on the page.
		tabs.setSelectedIndex(getPage().popupTabIndex);
	}

}
