/*
 * Lays out the trading-rules editor in a MigLayout grid: a trading model button, benchmark lists,
 * backtest rule dropdowns with trading cost, a max-holdings field and a plot-panel dropdown. When
 * the user changes stop loss or stop gain, the shared update timer restarts after 1000. A positive
 * max holdings makes sure an order_by numeric term exists, and any other value clears the field.
 * The rebalance dropdown is filled from the "Rebalance Quarterly" load node when it is empty and
 * editable.
 */
package eye.swing.strack;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.page.stock.TradingRulesVodel;
import eye.prop.OpType;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.pick.TradingModelButton;
import eye.swing.stock.EditorView;
import eye.swing.stock.TickerListView;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class TradingRulesView extends AbstractView<TradingRulesVodel> {
	public RefView plotPanelView;
	
	/**
	 * Column 0 holds the model button, max holdings and plot panel in rows 0 to 2. Column 1 has
	 * the benchmarks in row 0 and the backtest options spanning down from row 1.
	 */
	@Override
	public void display() {
		NavService.get().ready();
		setUI(Colors.sexyControlUI.copy());
		setLayout(new MigLayout(new LC().fill()));
		
		EyePanel backtest = createBacktestOptions();
		EyePanel bench = createBenchmarkOptions();
		
		EyePanel maxHoldings  = createMaxHoldingsOption();
		EyePanel plotPanel  = createPlotPanelOptions();
		
		add(new TradingModelButton(), new CC().cell(0,0).grow());
		add(bench, new CC().cell(1,0).growX()); 
		add(backtest, new CC().cell(1,1).spanY().grow()); 
		
		add(maxHoldings, new CC().cell(0,1).growX().alignY("top").grow()); 
		add(plotPanel, new CC().cell(0,2).grow()); 
		
	}


	protected EyePanel createBacktestOptions() {
		eye.swing.widget.EyePanel info = new EyePanel(new MigLayout(new LC().fillX()));
		info.setBorder(new EyeTitledBorder("Backtest Trading Rules"));
		RefView rebalance = render(((TradingRulesVodel) vodel).rebalance, "Rebalance Quarterly");
		RefView stopGain = render(((TradingRulesVodel) vodel).stopGain);
		RefView stopLoss = render(((TradingRulesVodel) vodel).stopLoss);
		// Only the stop rules get updaters here; rebalance and trading cost changes do not restart
		// the timer through this view.
		addUpdators(((TradingRulesVodel) vodel).stopLoss, ((TradingRulesVodel) vodel).stopGain);
		
		FieldView tradingCost = (FieldView) renderChild(((TradingRulesVodel) vodel).tradingCost);
		
		info.add(rebalance, new CC().alignX("left").cell(0, 0));
		info.add(tradingCost, new CC().alignX("left").cell(1, 0));
		
		info.add(stopLoss, new CC().alignX("left").cell(0, 1));
		info.add(stopGain, new CC().alignX("left").cell(1, 1));
		return info;
		
	}

	protected EyePanel createBenchmarkOptions() {
		EyePanel info = new EyePanel(new MigLayout(new LC().fillX()));
		info.setBorder(new EyeTitledBorder("Backtest Benchmarks"));
		TickerListView bench = (TickerListView) render(((TradingRulesVodel) vodel).benchmarks);
		FakeTickersView fake = (FakeTickersView) render(((TradingRulesVodel) vodel).fakeTickers);
		// Both lists get 45% of the panel as their minimum, preferred and maximum width.
		CC both = new CC().width("45%:45%:45%");
		
		info.add(bench, both);
		info.add(fake, both);
		
		return info;
		
	}


	
	/**
	 * Only events flagged as user input restart the timer, so values set by code do not schedule
	 * an update.
	 */
	private void addUpdators(RefVodel ... refs) {
		for (RefVodel ref: refs) {
			ref.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
				@Override
				public void onVodelChange(ValueChangeEvent event) {
					if (event.userInput) {
						S.updateTimer.restart(1000);
					}					
				}
			});
		}
	}
	
	private EyePanel createMaxHoldingsOption() {
		FieldView maxHoldings = (FieldView) render(((TradingRulesVodel) vodel).maxHoldings);
		
		((TradingRulesVodel) vodel).maxHoldings.addValueChangeHandler( new ValueChangeEvent.ValueChangeHandler() {
			
			@Override
			public void onVodelChange(ValueChangeEvent event) {
				if (event.userInput) {
					Integer x = ((TradingRulesVodel) vodel).maxHoldings.getValue();
					if (x!=null && x > 0) {
						TermVodel orderby = (TermVodel) Env.get("order_by");
						if (orderby == null) {
							TermVodel term = new ValueTermVodel();
							term.setLocal(false);
							term.setName("order_by");
							term.becomeOp(Ops.getValueFor(OpType.numOp));
							((EditorView) S.root).createVarTab(term);
						}
					} else {
						((TradingRulesVodel) vodel).maxHoldings.setValue(null, false);
					}
				}
			}
		});
		return maxHoldings;
	}

	private EyePanel createPlotPanelOptions() {

		plotPanelView = (RefView) render(((TradingRulesVodel) vodel).plotPanel);
		plotPanelView.setBorder(new EyeTitledBorder("Plot Panel"));

		return plotPanelView;
		
	}
	
	/**
	 * The cast requires the renderer to return a RefView for a RefVodel.
	 */
	private RefView render(RefVodel vd) {
		RefView v = (RefView) renderChild(vd);
		return v;
	}
	
	/**
	 * The ref is filled from the named load node only when it is empty and not read-only. A
	 * missing node fails the assert when assertions are enabled.
	 */
	private RefView render(RefVodel ref, String selected) {
		if (ref.isEmpty() && !ref.isReadOnly()) {
			LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(selected);
			assert node != null: selected + " is null";
			ref.populate(node, false);
		}
		return render(ref);
	}

}
