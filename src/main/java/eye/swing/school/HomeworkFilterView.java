/*
 * Adapts the pick-filter view to homework pages: no publish or refresh buttons, a
 * HomeworkBacktestView as its scaffold, and no results dock. For students the trading-rules dock
 * is also removed when the homework summary asks to hide trading rules.
 */
package eye.swing.school;

import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.pick.PickFilterView;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.school.HomeworkSummaryVodel;

import java.awt.Component;

public class HomeworkFilterView extends PickFilterView<HomeworkFilterPage> {
	
	
	
	public void refreshResults() {
		// A visible backtest dock is refreshed by rerunning the backtest. Otherwise the page is
		// updated, but only if a "Results" frame is registered.
		if (backtest.isPresent()) {
			if (eye.swing.S.docker.isShowing(EyeDock.Type.Backtest)) {
				backtest.backtestUpdate();
				return;
			}				
		}
		
		if (null != (EyeDock) eye.swing.S.docker.mgr.getFrame("Results")) {
			getPageView().updatePage(true);			
		}
	}

	@Override
	protected Component createPublishButton() {
		return null;
	}

	@Override
	protected EyeButton createRefreshButton() {
		return null;
	}
	

	@Override
	protected void createScaffold() {
		backtest = (HomeworkBacktestView) render(((HomeworkFilterPage) vodel).backtest);
		
	}
	@Override
	protected void doRenderWithData() {
		// The results dock is removed before the parent render.
		eye.swing.S.docker.removeFrame(resultDock, false);
		super.doRenderWithData();
		
		
		if (vodel.isStudent() && ((HomeworkSummaryVodel)((HomeworkFilterPage) vodel).summary).hideTradingRules.isTrue()) {
			eye.swing.S.docker.mgr.removeFrame(tradingDock.getKey());
		}

	}

}
