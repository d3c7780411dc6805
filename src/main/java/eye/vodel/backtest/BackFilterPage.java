/*
 * Shows a backtest result as a screener page whose data comes from the backtest response in
 * recordData. loadData keeps the record id only when the current user owns the record. shouldSave
 * decides, asking the user if needed, whether saving overwrites the original screener. newInstance
 * then reads that decision and returns either a plain page for the saved record or a fresh page
 * reloaded from the backtest response by label.
 */
package eye.vodel.backtest;

import eye.page.stock.PickFilterPage;
import eye.service.AuthService;
import eye.transfer.HttpConnectionService;
import eye.util.collection.MapUtil;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.HashMap;

/** 
 * A derivative of the PickFilterPage that indicates it is a backtest page.
 *
 */
public class BackFilterPage extends PickFilterPage {

	/**
	 * Set by shouldSave and read by newInstance; once true it stays true for this page.
	 */
	boolean shouldSave;

	@Override
	public PageVodel newInstance() {
		// After a confirmed save, the next instance is a plain screener page on the same record
		// rather than another backtest page.
		if (shouldSave) {
			assert getRecordId() != null;
			if (getRecordId() != null) {
				PickFilterPage page = new PickFilterPage();
				page.setRecordId(getRecordId());
				return page;
			}
		}
		PageVodel vodel = super.newInstance();
		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
		HashMap map = MapUtil.create("label", getLabel());
		vodel.recordData = Env.getConnectionService().get("BacktestControl/loadResponse",
				map);
		return vodel;
	}

	@Override
	public boolean shouldSave() {
		recordData = null;
		if (shouldSave)
			return true;
		if (getRecordId() != null) {
			// The answer is stored, so a yes skips the question on later calls, while a no asks
			// again next time.
			shouldSave = RenderingService.get().ask("Do you want to save this backtest over the original screener?");
			return shouldSave;
		}
		shouldSave = true;
		return true;
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		setOutOfDate (true);
		setDirty(false);
		// An id owned by another account is dropped, and the record is reassigned to the current
		// user, so a save creates a new record instead of overwriting theirs.
		Long id = recordData.getId();
		String account= (String) recordData.require("recordAccount");
		if (id != null && account.equals(AuthService.get().getUserName())) {
			setRecordId(id);
		} else {
			setRecordId(null);
			setRecordAccount(AuthService.get().getUserName());
		}
		
	}

}
