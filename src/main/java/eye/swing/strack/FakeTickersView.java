/*
 * Lists records in one column, labelling each with the fake ticker the vodel gives it, and a
 * tooltip on how to use that ticker for backtest results.
 */
package eye.swing.strack;

import eye.page.stock.EyeRef;
import eye.swing.common.RefListView;

public class FakeTickersView extends RefListView {

    @Override
    public void display() {
        // Set before super.display() so that the single column is in place when the list is built.
        numColumns = 1;
        super.display();
    }    

	@Override
	protected String emitBeginText() {
		return "";
	}

	@Override
	protected String emitLabel(EyeRef v) {
		String s = vodel.getFakeTickerFor(v);
		
		return v.recordLabel + "(" + s + ")";
	}

	@Override
	protected String emitTooltip(EyeRef ref) {
		String s = vodel.getFakeTickerFor(ref);
		
		return "<HTML> <div width='300px'><h3>Use " + s + ":BacktestReturn, "
				+ s + ":NumHeld to refer to the results of backtesting " + ref.recordLabel;
	}
}
