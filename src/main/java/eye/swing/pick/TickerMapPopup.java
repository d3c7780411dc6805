/*
 * Builds the popup shown for one ticker of a ticker map. doBegin reads the clicked entry's ticker
 * id and row id and points the page's current security at it. It then assembles the content
 * (security view, any known position with refreshed text, a ticker browser, and a
 * summary/tear-sheet tab pane) and a button bar. The page's popupTabIndex is shared state: tab
 * changes store the selection and a new tear sheet resets it to 0, so the next popup reopens on
 * the same tab. Subclasses add buttons through addButtons, using the graph and brokerage helpers.
 */
package eye.swing.pick;

import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.PartialLineBorder;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.TearSheetService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.service.integration.BrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.strack.SecView;
import eye.swing.treemap.ResultPopup;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * Popup info about a {@link TickerService.Ticker}, shown when the user clicks on
 * the item in the ticker map
 */
public abstract class TickerMapPopup<MapView extends TickerMapView> extends
		ResultPopup {

	protected MapView view;
	protected EyePanel moreInfo;
	protected String tickerId;
	protected TickerService.Ticker ticker;
	protected Object rowId;
	JTabbedPane pane;
	protected Runnable afterRealtimeUpdate;

	/**
	 * When assertions are enabled, it checks that it runs on the event dispatch thread. The view
	 * is cast unchecked to the subclass's map view type.
	 */
	public TickerMapPopup(TickerMapView view) {
		this.view = (MapView) view;
		assert SwingUtilities.isEventDispatchThread();
		// Choosing another tear sheet resets the remembered tab to 0, which is where doCreateTabs
		// places the tear sheet.
		getPage().tearSheet.addValueChangeHandler(event -> getPage().popupTabIndex = 0);
	}

	/**
	 * Fills a button from a signal: its button label and tooltip for the ticker, a darkened fixed
	 * foreground color, the section input font and button style 1.
	 */
	public static void confButton(EyeButton b, Signal signal, String tickerId) {
		String label = signal.getToolTip(tickerId);
		b.setText(signal.getButtonLabel(tickerId));
		b.setForeground(Color.decode("#6C6D96").darker());
		b.setToolTipText(label);
		b.setFont(Styles.Fonts.sectionInput);
		b.setButtonStyle(1);

	}

	public void buy() {
	}

	@Override
	public void doBegin() {
		super.doBegin();
		// Removes what an earlier doBegin added, so content does not stack up.
		panel.removeAll();
		EyeMap entry = view.getVodel().getValue();
		tickerId = (String) entry.get("TickerId");
		ticker = TickerService.get().getTickerById(tickerId);
		rowId = entry.get(TickerService.ROW_ID);

		FilterPage page = (FilterPage) Env.getPage();
		// The current security is set before createContent, because createOverview renders the
		// widget for page.currentSec; a null id leaves the previous security in place.
		if (tickerId != null) {
			page.currentSec.setValue(tickerId, true);
		}
		panel.add(createContent());

		MigPanel panel2 = new MigPanel(new LC().alignX("right").fill());

		panel2.setBorder(new PartialLineBorder(Color.gray, 1, 1));
		panel2.setOpaque(true);
		panel2.setBackground(Colors.resultsPopup);
		// The tear sheet button is docked left only for the primary map vodel; subclass buttons
		// follow the separator.
		if (view.getVodel().isPrimary()) {
			panel2.add(view.ensureTearSheetButton(), new CC().dockWest());
		}
		panel2.addSep();

		addButtons(panel2);

		panel.add(panel2);
	}

	/**
	 * Returns null until the position service reports it is updated; only after that is the lookup
	 * for tickerId returned.
	 */
	public EyePosition getPosition() {
		if (PositionService.get().isUpdated()) {
			return PositionService.get().getPosition(tickerId);
		} else {
			return null;
		}
	}

	@Override
	public void init() {
		// The outer popup is a translucent copy of the popup color (alpha 200 of 255), while the
		// inner panel is opaque with a white-to-popup gradient.
		setBackground(ColorUtil.setAlpha(Colors.resultsPopup, 200));
		setOpaque(false);
		panel.setOpaque(true);
		panel.setBorder(new PartialLineBorder(Colors.resultsPopup, 4, true));
		panel.setUI(new GradientPanelUI(Color.white, Colors.resultsPopup));
		setForeground(Colors.alertBorder);
	}

	protected void addButtons(MigPanel panel2) {
	}

	/**
	 * Display the current position information we know, if there is a
	 * position, and keep its text updated: through the brokerage when it is
	 * live, otherwise after realtime updates. Then adds a browser for the
	 * ticker.
	 * 
	 * @see BrokerageService
	 */
	protected void addPositionInfo(EyePanel panel2) {
		final PlainTickerBrowser browser = new PlainTickerBrowser();
		browser.priceAdjusted = afterRealtimeUpdate;
		ClientPositionService srv = ClientPositionService.get();
		final EyePosition pos = srv.getPosition(tickerId);
		if (pos != null) {
			final JLabel value = new JLabel(createPosText(pos));
			panel2.add(value, new CC().dockNorth());
			// With a live brokerage, the label is refreshed through its price update callback,
			// which skips a hidden label. Otherwise afterRealtimeUpdate is set to rewrite the
			// text.
			if (BrokerageService.isLive()) {
				BrokerageService.get().updatePrice(pos, new Runnable() {
					public void run() {
						if (value.isVisible()) {
							value.setText(createPosText(pos));
						}
					}
				});
			} else {
				afterRealtimeUpdate = new Runnable() {
					public void run() {
						value.setText(createPosText(pos));
					}
				};
			}
		}
		panel2.add(browser, new CC().dockNorth().gapBefore("12")
				.gapTop("10"));
		browser.setTicker(TickerService.get().getTickerById(tickerId));
	}

	protected void addTab(String string, JComponent moreInfo2) {
		JScrollPane pane2 = new JScrollPane(moreInfo2);
		pane2.setOpaque(false);
		pane2.setBackground(Colors.filterPopupBackground);
		// Each tab is inserted at index 0, so the tab added last appears first.
		pane.insertTab(string, null, pane2, null, 0);
	}

	protected void cancel() {
		FilterPage page = getPage();
		page.tickers.setValue(null, false);
	}

	protected JComponent createContent() {
		final EyePanel panel = new EyePanel(new VerticalLayout());
		createOverview(panel);

		pane = createTabPane();
		EyePanel tpanel = new MigPanel();
		panel.add(tpanel);
		// The MigLayout height "::400px" caps the tab pane at 400 pixels, leaving minimum and
		// preferred sizes at their defaults.
		tpanel.add(pane, new CC().growX().gap("10px", "10px", "10px", "5px")
				.height("::400px"));
		doCreateTabs(pane);
		// The listener is attached after doCreateTabs, so the inserts and forced selections there
		// do not overwrite the remembered popupTabIndex; only later selections are stored.
		pane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent event) {
				FilterPage page = (FilterPage) Env.getPage();
				page.popupTabIndex = pane.getSelectedIndex();
			}
		});

		return panel;
	}

	protected void createOverview(EyePanel panel) {
		FilterPage page = (FilterPage) Env.getPage();
		SecView view = (SecView) SwingRenderingService.get().ensureWidget(page.currentSec);
		panel.add(view);
		addPositionInfo(panel);
	}

	protected JComponent createPopupTable() {
		TickerMapView view = this.view;
		HashMap map = (HashMap) view.getVodel().getValue();
		// The info table is written as HTML with a 500px body width so the label wraps it; the
		// panel is also kept in moreInfo.
		StringBuilder b = new StringBuilder("<HTML><body width=500px>");
		view.createInfoTable(map, b);
		JLabel label = new JLabel(b.toString());
		label.setHorizontalTextPosition(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.CENTER);
		moreInfo = new EyePanel(new VerticalLayout());
		moreInfo.add(label);
		return moreInfo;
	}

	protected String createPosText(EyePosition pos) {
		return "<HTML>"
				+ Styles.Fonts.s3("Aprox. "
						+ NumberUtil.formatCash(pos.getValue()) + " "
						+ pos.getPositionType().emitHeld() + ".  Avg. cost "
						+ NumberUtil.formatCash(pos.avgCost) + " for "
						+ pos.getShares() + " shares. .  Est Net Gain:"
						+ NumberUtil.formatAsPercent(pos.getNetGain()));
	}

	protected JLabel createTab(Object summary) {
		JLabel label = new JLabel(summary.toString());
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setHorizontalTextPosition(JLabel.CENTER);
		return label;
	}

	protected JTabbedPane createTabPane() {
		JideTabbedPane pane = new JideTabbedPane();
		pane.setTabShape(4);
		// Only the selected tab gets the popup background; null leaves other tabs at their
		// default, and every tab gets gradient ratio 1.
		pane.setTabColorProvider(new JideTabbedPane.ColorProvider() {

			public Color getBackgroundAt(int index) {
				if (index == pane.getSelectedIndex()) {
					return Colors.filterPopupBackground;
				}
				return null;
			}

			public Color getForegroundAt(int index) {
				return Color.black;
			}

			public float getGradientRatio(int index) {
				return 1;
			}

		});
		return pane;
	}

	protected void createViewGraphButton(MigPanel panel2) {
		EyeButton button = new EyeButton("View graph") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The popup is hidden first, and gotoPick is deferred through LazyAction so
				// navigation runs after the click is handled.
				TickerMapPopup.this.setVisible(false);
				new LazyAction() {
					@Override
					public void run() {
						TickerMapPopup.this.view.gotoPick();
					}
				};
			}
		};
		button.setIcon(ImageUtil.getScaledIcon(EyeType.stockPick.name(), 20, 20));
		button.asRaised();
		button.setFont(Styles.Fonts.input);
		panel2.add(button);
	}

	/**
	 * Tabs are inserted at the front, so the tear sheet ends up at index 0 and
	 * the summary at index 1.
	 */
	protected void doCreateTabs(JTabbedPane pane) {
		NavService.get().ready();
		EyeRef ref = getPage().tearSheet.getValue();
		StringBuilder b = new StringBuilder("<HTML>");
		emitTearSheet(b, ref, "");
		JLabel label = createTab(b);
		addTab("summary", createPopupTable());
		// A "missing " marker in the emitted tear sheet means its data failed to load. The tear
		// sheet tab then shows a warning above the partial output, and the summary at index 1 is
		// selected.
		if (b.indexOf("missing ") == -1) {
			addTab("tear sheet", label);
			// The remembered index is clamped to the last tab: with two tabs, a stored 3 becomes
			// 1.
			int popupTabIndex = getPage().popupTabIndex;
			if (popupTabIndex >= pane.getTabCount()) {
				popupTabIndex = pane.getTabCount() - 1;
			}
			pane.setSelectedIndex(popupTabIndex);
		} else {
			addTab("tear sheet",
					createTab("<HTML><h2>The data for this tear sheet did not not load correctly.<br> Look below to see what is missing...<h2/>"
							+ b));
			pane.setSelectedIndex(1);
		}
		// A reference without a record description also forces the summary tab, overriding the
		// choice above.
		if (ref.recordDescription == null) {
			pane.setSelectedIndex(1);
		}
	}

	protected final void emitTearSheet(StringBuilder b, EyeRef ref, String prefix) {
		TearSheetService.emitTearSheet((EyeMap) view.getVodel().getValue(), b, ref,
				prefix);
	}

	protected void enterBrokerage(MigPanel panel2, boolean buttonTextBuy) {
		BrokerageService s = BrokerageService.get();
		String tt = getBuyLabel();
		String text;
		// The label is getBuyLabel() then " More of " and the symbol when buttonTextBuy is true.
		// Otherwise it is the label, the symbol, " with " and the brokerage's short name; for
		// symbol XYZ that reads "Buy XYZ with " plus the name.
		if (buttonTextBuy) {
			text = tt + " More of " + ticker.getSymbol();
		} else {
			text = tt + ticker.getSymbol() + " with " + s.getShortName();
		}
		EyeButton buy = new EyeButton(text) {
			@Override
		
				public void actionPerformed(ActionEvent e) {
					BrokerageEnter enter = new BrokerageEnter(TickerMapPopup.this,
							ticker);
					enter.display();
				}
		};
		// While the brokerage is not ready, the button starts disabled and a connection is
		// requested.
		if (!s.isReady()) {
			buy.setEnabled(false);
			s.connect();
		}
		panel2.setOpaque(true);
		buy.asRaised();
		buy.setIcon(ImageUtil.getScaledIcon(s.getIcon(), 20, 20));
		panel2.add(buy, new CC());
	}

	protected String getBuyLabel() {
		return "Buy ";
	}

	protected FilterPage getPage() {
		return (FilterPage) Env.getPage();
	}

	/**
	 * True only when a brokerage service exists, is live and getPosition() is null. Because
	 * getPosition() is also null before positions are updated, the entry is offered then as well.
	 */
	protected boolean offerBrokerageEnter() {
		if ((BrokerageService.get() != null) && BrokerageService.isLive()) {
			return getPosition() == null;
		} else {
			return false;
		}
	}

}
