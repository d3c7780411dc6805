/*
 * Data service for stock pick pages: every update record also carries the chosen trading model
 * and, on watch pick pages, the watchlist id. loadFromTradingModel GETs root +
 * "loadFromTradingModel" and fills the widgets from the reply. saveToTradingModel sends the page
 * as a trading model and opens the result when the server returns an id.
 */
package eye.client.yaml;

import eye.page.stock.EditorDataService;
import eye.page.stock.NavService;
import eye.page.stock.StockPickPage;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchPickPage;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.Map;

public class StockPickDataService extends EditorDataService {

	@Override
	public EyeRecord createUpdateRecord() {
		StockPickPage page = (StockPickPage) Env.getPage();		
		ready();
		// Calls ready before the base builds the record; the trading model fields are then added
		// on top of the widget values.
		EyeRecord updateRecord = super.createUpdateRecord();
		if (page instanceof WatchPickPage) {
			WatchPickPage page2 = (WatchPickPage) Env.getPage();

			updateRecord.set(EyeData.WATCHLIST_ID, page2.watchlist.getRecordId());
		}
		updateRecord.set(EyeData.TRADING_MODEL_NAME, page.tradingModel.getRecordName());
		updateRecord.set(EyeData.TRADING_MODEL_ID, page.tradingModel.getRecordId());
		updateRecord.set("tradingModel.label", page.tradingModel.getRecordId());
		updateRecord.set("tradingModel.description", page.tradingModel.getRecordDescription());
		
		return updateRecord;
	}

	/**
	 * Treated as updated as soon as the service is ready, even if no update has run.
	 */
	@Override
	public boolean isUpdated() {
		// even if it has not been called, consider updated
		return isReady();
	}

	/**
	 * Synchronous GET with the record id, ticker and trading model id. Any failure is logged, an
	 * emergency message is shown and the page is reloaded to reset state, so nothing is rethrown.
	 */
	public void loadFromTradingModel() {
		this.ready();
			
		try {
			watch.report("Start loading data");
			StockPickPage page = (StockPickPage) Env.getPage();

			Map params = createParams(page.getRecordId());
			assert page.getTicker() != null ;
			params.put("ticker", page.getTicker());
			params.put("tradingModelId", page.tradingModel.getRecordId().toString());

			assert root != null;
			
			EyeRecord body = connection.get(root + "loadFromTradingModel", params);
			watch.report("Finished loading data");
			populateFields(body);
			
			watch.report("Finished Populating fields");
		}catch (Throwable e) {
			Log.warning(e);
			
			Env.getRenderingService().emergencyReport( "Sorry we ran into a fatal error. We added the error to your logs and are now trying to reset your client's state");
					
			Env.getPage().reload(true);			
		}
	}

	/**
	 * PUTs the page as YAML with a generated description; when the reply has an id, a new
	 * TradingModelPage holding that reply is opened.
	 */
	public void saveToTradingModel() {
		EyeRecord updateRec = createUpdateRecord();
		StockPickPage page = (StockPickPage) Env.getPage();
		updateRec.setDescription("A trading model designed for " + page.getSimpleLabel());
		
		Map args = createLocalArgs();
		String yaml = updateRec.toYaml();	
		this.autosave(yaml);
		String path = getPage().dataPath + "Control/saveToTradingModel";
		
		EyeRecord reply = connection.put(path, yaml, args);
		if (reply.getId() != null) {
			TradingModelPage model = new TradingModelPage(); 
			model.setRecord(reply);
			NavService.get().teleportTo(model);
		}
		
	}	
}
