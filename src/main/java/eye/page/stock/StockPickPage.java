package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.StockPickDataService;
import eye.client.yaml.StrategyDatum;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * Design a stock pick. <br/>
 *
 * Start with a quick summary for the user on the page. <br/>
 * Buy criteria with auto-save. <br/>
 * Sell criteria with auto-save. <br/>
 * Drill into stock results. <br/>
 * Filter saving and re-filter. <br/>
 * Navigation options. <br/>
 */
public class StockPickPage extends StrackPage {

   public final RefVodel tradingModel;
   /** only allow future versions to change ticker */
   public boolean readOnlyTicker = true;

   /**
    * tradingModel has to exist before the super constructor finishes, because createSummary adds a
    * change handler to it.
    */
   public StockPickPage() {
      super("Pick", "Stock Pick Designer");
      dataPath = "StockPick";
      // for the instructions....
      tradingModel = (RefVodel)add(new RefVodel("tradingModel",
            EyeType.tradingModel));
      // force a slow update....... start first with buy and sell
      setInitialDocks("Results Overview");
      assert getLabel() != null;
   }

   /**
    * Clears hasChoice once both the strategy and the summary have taken the data.
    */
   public void applyChoices(EyeData data) {
      strategy.applyChoices(data);
      ((StockPickSummaryVodel)summary).applyChoices(data);
      hasChoice = false;
   }

   @Override public void canLeavePage(Runnable continuation) {
      // auto saved so no need to prompt
      continuation.run();
   }

   @Override public EyeType getRecordType() {
      return EyeType.stockPick;
   }

   @Override public String getTitle() {
      return getLabel() + " Stock Pick";
   }

   @Override public String getTradingModelLabel() {
      return tradingModel.getLabel();
   }

   @Override public boolean isNewRecord() {
      // not saved as a record (yet)
      return false;
   }

   /** clone data settings.. */
   @Override public PageVodel newInstance() {
      // The copy takes the ticker from the summary's id box, not from the ticker field, and it
      // shares this page's trading-model ref.
      StockPickPage other = (StockPickPage)super.newInstance();
      other.setTicker(((StrackSummaryVodel)summary).sec.tickerId.getValue());
      other.tradingModel.copyFrom(tradingModel);
      other.readOnlyTicker = readOnlyTicker;
      return other;
   }

   /**
    * Setting the ticker and the label has to come before super.onLoadRecord(), which rebuilds the
    * buy and sell terms.
    */
   @Override public void onLoadRecord() {
      // name of record is name of ticker... from label
      String name = ((StrackSummaryVodel)summary).sec.tickerName.getValue();
      assert name != null;
      update(name);
      // use the locally orig name as the label....... and data
      setLabel(name);
      // call this last
      super.onLoadRecord();
   }

   public void update(String name) {
      setTicker(name);
      // update summary firsr
      ((StockPickSummaryVodel)summary).updateFromPage();
   }

   @Override protected void conf(Env env, PageVodel.Mode mode) {
      super.conf(env, mode);
      env.setDataService(new StockPickDataService());
   }

   @Override protected void createScaffold() {
      super.createScaffold();
      ((StrackSummaryVodel)summary).sec.setReadOnly(readOnlyTicker);
      ((StrackSummaryVodel)summary).sec.tickerName.setReadOnly(readOnlyTicker);
      // make final version of tearsheet
      tearSheet.suffix = "Tear Sheet";
      loadTearSheet();
   }

   /** create this before scoffold .. but after summary*/
   @Override protected void createStrategy() {
      super.createStrategy();
      // all history is saved by default.. for backworking new versions
      strategy.saved = true;
   }

   @Override protected StockPickSummaryVodel createSummary() {
      // A change of trading model by the user builds a fresh page from the current settings and
      // runs it as a new, dirty record, instead of editing this page in place; loading the saved
      // pick's own model is no such change.
      tradingModel.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
         @Override public void onVodelChange(ValueChangeEvent event) {
            if (!event.userInput) {
               return;
            }
            // replate page content
            StockPickPage other = (StockPickPage)newInstance();
            other.clearRecord();
            other.setDirty(true);
            other.run();
         }
      });

      return new StockPickSummaryVodel("My Stock Pick");
   }

   /**
    * Needs tradingModel data holding a "strategy" entry. A "filter" term in the Env drives the
    * first buy child and the first grandchild of the sell root; if there is none, it falls back to
    * buy and hold.
    */
   protected void importFromPickFilter() {
      strategy.add(buyInto);
      strategy.add(sellOut);
      EyeData data =
         (EyeData)tradingModel.getRecordData().get("strategy");
      new StrategyDatum().load(strategy, data);
      // for now, use pick of filter...did not add to page edit history....
      TermVodel filter = (TermVodel)Env.get("filter");
      if (filter != null) {
         // configure buy and sell trees....
         ((ValueTermVodel)buyInto.getChild(0)).setValue(filter, false);
         ValueTermVodel sellChild = (ValueTermVodel)sellOut.getChild(0)
               .getChild(0);
         sellChild.setValue(filter, false);
      } else {
         // use buy and hold
         createDefaultTradingModel();
      }
   }

   /** quest for tearsheet as per best practices.. */
   @Override protected void loadTearSheet() {
      // The page hash is captured so the deferred task does nothing if the user has moved to
      // another page before it runs.
      final int hash = Env.getPageHash();

      NavService.get().addPending(new Runnable() {
         @Override public void run() {
            if (hash != Env.getPageHash()) {
               // bad case
               return;
            }
            // Tear sheet priority is the existing value, then the rendered parent FilterPage's
            // non-empty sheet, then the user's default sheet. Lookup failures are only logged.
            if (tearSheet.isEmpty()) {
               try {
                  // try page owner first
                  HasAccountPage parent = NavService.get().getParentPage();
                  if (parent instanceof FilterPage) {
                     FilterPage filterPage = (FilterPage)parent;
                     // INCONSISTENCY -> PARENT PAGE HAS TEARSHEET SHOWN?
                     if (filterPage.isRendered()) {
                        EyeRef ref = filterPage.tearSheet.getValue();
                        if (ref != null && !ref.isEmpty()) {
                           tearSheet.setValue(ref, false);
                        }
                     }
                  }
               } catch (Throwable t) {
                  // could be no parent...
                  Log.info(t);
               }
               // parent may not have any
               if (tearSheet.isEmpty()) {
                  // try best practices
                  EyeRef ref = EqClientAuthService.get().getUserTearSheet();
                  tearSheet.setValue(ref, false);
               }
            }

            assert tearSheet.getValue() != null;
         }
      });
   }

   // run from page.. not middle tier....
   @Override protected void onNewRecord() {
      StockPickSummaryVodel summaryVodel = (StockPickSummaryVodel)summary;
      // A saved trading model (it has an id) loads through the data service; unsaved model data
      // means the page came from the filter; with neither, it uses buy and hold on "GE".
      if (tradingModel.getRecordId() != null) {
         // import needed bits from associated trading model
         assert getTicker() != null;
         ((StockPickDataService)Env.getDataService())
           .loadFromTradingModel();
      } else if (tradingModel.getRecordData() != null) {
         // came in from filter page... get buy and sell data....
         assert getTicker() != null;
         // update summary from these facts....
         update(getTicker());
         // super.onNewRecord() builds the buy_criteria and NOT terms that importFromPickFilter
         // then fills in.
         super.onNewRecord();
         importFromPickFilter();
      } else {
         // come in from opts page...do a buy and hold....default
         if (getTicker() == null) {
            // may come in good or bad....
            setTicker("GE");
         }
         // start with buy and hold.. if just passed through pick filter
         super.onNewRecord();
         // make the buy and hold strategy ...visible
         createDefaultTradingModel();
         // update summary from these default facts....
         update(getTicker());
      }
      // go with this ticker or "GE" as default
      assert getTicker() != null;
      // push to ui..
      summaryVodel.update();
      // Setup edits are not counted as user changes, so the page starts clean and up to date.
      setDirty(false);
      setOutOfDate(false);
      // pick locked for pick of set...and is an app env attribute...
      pageWatch.report("end setup from data");
   }

   /**
    * only need to construct trading model of success if special not defined... <br/>
    * Save for reuse by clients not using the filter... like drop down lots of
    * simple stocks...
    */
   private void createDefaultTradingModel() {
      ((EyeRef)tradingModel.getValue()).recordName = "buyAndHold";
      ((EyeRef)tradingModel.getValue()).recordLabel = "Buy and Hold";
      ((EyeRef)tradingModel.getValue()).recordDescription =
            "<HTML>Buy the security and keep it forever...<br> Click"
                  + " on <b> Buy and Hold </b> to change your trading model.</HTML>";
      ((ValueTermVodel)buyInto.getChild(0)).setValue(true, false);
   }

}
