package eye.page.stock;

import eye.transfer.EyeData;
import eye.vodel.FieldVodel;
import eye.vodel.term.StrategyVodel;

/**
 * The choices made for the choice terms of a strategy, as a mapping of term name to chosen
 * value (see StrategyVodel.applyChoices).
 */
public class ChoiceSummaryVodel extends FieldVodel<EyeData> {

	/** the strategy whose choice terms are summarized */
	public StrategyVodel strategy;

	public ChoiceSummaryVodel() {
		setLabel("Choices");
	}

	/**
	 * Only stores the strategy; a later call replaces the one watched before.
	 */
	public void watch(StrategyVodel strategy) {
		this.strategy = strategy;
	}

}
