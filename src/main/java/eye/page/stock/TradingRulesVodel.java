/*
 * Builds a filter page's trading settings as child vodels, each created and added once in the
 * constructor and kept in a final field. The rebalance, stop loss and stop gain rules share
 * createRule. The other settings are set up inline, with a label, default content and instructions
 * where they apply.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.transfer.EyeType;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.common.IntBoxVodel;

/**
 * The rules a filter page is backtested and traded with. The stop and rebalance rules are
 * formulas picked by name; each can be replaced by a custom term of the same name without the
 * "ref-" prefix.
 */
public class TradingRulesVodel extends Vodel {

	public final RefVodel rebalance;
	public final RefVodel stopGain;
	public final RefVodel stopLoss;
	public final RefVodel tradingModel;
	public final RefVodel plotPanel;
	public final IntBoxVodel maxHoldings;
	public final DoubleVodel tradingCost;
	public final TickerListVodel benchmarks;
	public final FakeTickersVodel fakeTickers;

	public TradingRulesVodel() {
		setLabel("Trading Rules");

		rebalance = createRule(EyeConstants.REF_REBALANCE, "Rebalance",
				"Without a rebalance rule, holdings are only changed when the filter changes");
		stopLoss = createRule(EyeConstants.REF_STOP, "Stop Loss", "Without a stop loss, losing positions are kept");
		stopGain = createRule(EyeConstants.REF_GAIN, "Stop Gain", "Without a stop gain, winning positions are kept");

		// Unlike the rules, this ref is limited by record type and gets no "TradingRef" type.
		tradingModel = add(new RefVodel(EyeConstants.TRADING_MODEL, EyeType.tradingModel));
		tradingModel.setLabel("Trading Model");
		tradingModel.setDefaultContent("Add Trading Model");
		tradingModel.setInstructions("Without a trading model, matching stocks are bought and held while they match");

		plotPanel = add(new RefVodel("ref-plot-panel", "Plot Panel"));
		plotPanel.setInstructions("<HTML> Plot Panels represent useful sets of plotted terms.<br/>"
				+ " Create your own plot panels by adding a formula under the<br/>"
				+ " <b>Plot Panel </b> category.");

		maxHoldings = add(new IntBoxVodel());
		maxHoldings.setName(EyeConstants.MAX_HOLDINGS);
		maxHoldings.setLabel("Max Holdings");
		maxHoldings.labelPos = FieldVodel.LabelPos.Section;
		maxHoldings.setDefaultContent("Add Max Holdings");
		// Leaving it empty means no cap, so every matching stock is held.
		maxHoldings.setInstructions("<HTML>The most stocks held at once, chosen by the <b>order_by</b> term."
				+ " <br>Leave empty to hold every match");

		tradingCost = add(new DoubleVodel(EyeConstants.TRADING_COST, "Trading Cost"));
		// With percent set, the value is a share of each trade's value, as the instructions say.
		tradingCost.percent = true;
		tradingCost.labelPos = FieldVodel.LabelPos.Section;
		tradingCost.setDefaultContent("Add Trading Cost");
		tradingCost.setInstructions("Cost of each trade, as a percent of its value");

		benchmarks = add(new TickerListVodel("benchmarks"));
		benchmarks.setLabel("Benchmarks");
		// Shown while the list is empty; per its text, an empty list compares against the S&P 500.
		benchmarks.emptyText = "Compare against the S&P 500";
		benchmarks.inputLabel = "<HTML>Select tickers to compare your backtest against";

		fakeTickers = add(new FakeTickersVodel());
	}

	/**
	 * Adds a ref named by name, passing filter to RefVodel, and types it "TradingRef" so all three
	 * rules share one view. The instructions tell what happens without the rule.
	 */
	private RefVodel createRule(String name, String filter, String instructions) {
		RefVodel rule = add(new RefVodel(name, filter));
		rule.setType("TradingRef");
		rule.setInstructions(instructions);
		return rule;
	}

}
