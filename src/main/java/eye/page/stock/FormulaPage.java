package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.term.Ops;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * Editor of a formula (macro): one variable that other pages can import and plot
 * (FormulaControl).
 */
public class FormulaPage extends EditorPage<PageSummaryVodel> {

	public FormulaPage() {
		dataPath = "Formula";
		setInitialDocks("Overview Tools");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.macro;
	}

	@Override
	protected void createStrategy() {
		strategy = add(new StrategyVodel());
		strategy.saved = true;
	}

	@Override
	protected PageSummaryVodel createSummary() {
		return new PageSummaryVodel(getBlankLabel()) {
		};
	}

	/** a new formula starts as one empty variable */
	@Override
	protected void onNewRecord() {
		super.onNewRecord();
		RootTermVodel root = new RootTermVodel(Ops.VAR_ROOT);
		strategy.add(root);
		TermVodel formula = new ValueTermVodel();
		// CuzVodel skips unnamed and local terms, so the name and setLocal(false) let the formula
		// be listed in the plot panel.
		formula.setName("my_formula");
		formula.setLocal(false);
		root.add(formula);
	}

}
