/*
 * Filter page base that adds a whitelist of stocks the user bought and can spawn a watch pick page
 * for the selected ticker. createScaffold adds the whitelist and loads the tear sheet. conf
 * installs a local position service when there is no UI, and ensures the client one otherwise.
 * prepareForStockPick seeds the pick page's trading model and keeps it as this page's slave pick.
 */
package eye.page.stock;

import eye.client.service.stock.ClientPositionService;
import eye.service.stock.PositionService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

public abstract class HasWatchMapPage<SummaryType extends FilterSummaryVodel> extends FilterPage<FilterSummaryVodel> {
  public TickerListVodel whitelist;
  public abstract boolean isInPast();
  public boolean isTrading() {
    // Trading means viewing one's own, already saved record; the new-record check uses the
    // environment's current page, not necessarily this one.
    return !this.browsing && !Env.getPage().isNewRecord();
  }
  public abstract void neverBuy(String ticker);
  /** Seeded w buying or trading info depending on this page's state.  */
  @Override
  public StockPickPage prepareForStockPick() {
    WatchPickPage ret = new WatchPickPage();
    ret.setTicker(tickers.getSelectedTickerId());
    // There are three cases. A saved trading model is copied as is. A strategy with no variable
    // roots gets an empty trading-model ref. Otherwise a fresh ref carries a record filled by
    // prepareStockPickRecord.
    if (getTradingModel().getRecordId() != null)
      ret.tradingModel.setValue(getTradingModel().getValue(), false);
    else if (strategy.getVarRoots().size() == 0)
      ret.tradingModel.setValue(new EyeRef(EyeType.tradingModel), false);
    else {
      EyeRef ref = new EyeRef(EyeType.tradingModel);
      EyeRecord data = new EyeRecord();
      prepareStockPickRecord(data);
      ref.recordData = data;
      ret.tradingModel.setValue(ref, false);
    }
    // The pick page is marked as browsing and slaved to this page, which keeps it in slavePick.
    ret.browsing = true;
    ret.setSlave(true);
    this.slavePick = ret;
    return ret;
  }
  @Override
  protected void conf(Env env, PageVodel.Mode mode) {
    super.conf(env, mode);
    if (!mode.useUi)
      env.putService(new PositionService());
    else {
      env.ensureService(ClientPositionService.class);
    }
  }

  @Override
  protected void createScaffold() {
    super.createScaffold();
    whitelist = add(new TickerListVodel("whitelist"));
    whitelist.setLabel("Stocks I bought");
    whitelist.inputLabel = "<HTML>Add stocks below. <br><i>Use spaces, commas, or newlines to add multiple tickers. <br> Use '_' for lookup by name, ex: 'air_france'";
    whitelist.emptyText = "click to import stocks...";
    whitelist.setToolTip("<HTML><h3>Add individual stocks </h3> Click to add/remove stocks");

    loadTearSheet();
  }
}
