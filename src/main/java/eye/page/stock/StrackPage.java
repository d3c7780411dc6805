package eye.page.stock;

import eye.prop.OpType;
import eye.util.DateUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.event.DirtyVodelEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Calendar;
import java.util.Date;

/**
 * Base of trading strategy designer.... <br/>
 *
 * start with tear sheet? manage title. toolbar. record manager. report set
 * generator? open from browse.
 * <p/>
 *
 * Not sure whether to create any components on demand after go(). <br/>
 * Or to do it all at construction....most could be done at compile time. <br/>
 *
 */
public abstract class StrackPage extends DataEditorPage<StrackSummaryVodel> {

   /** when this exists, requires some of this page content to be filtered */
   private String ticker;
   /** so we can reset the model with newly created going back up the old chain */
   public FilterPage owner;

   /**
    * Cleared by applyChoices in StockPickPage.
    */
   public boolean hasChoice;

   /** root of all buy formula */
   public RootTermVodel buyInto;
   /** root of all sell formula */
   public RootTermVodel sellOut;
   public TimeChartVodel viewGraph;

   /** start and end date for time chart (test data set potentially) */
   public Date initStartDate;
   public Date initEndDate;

   /**
    * A null label is replaced with the blank label.
    */
   public StrackPage(String name, String label) {
      setName(name);
      if (label == null) {
         label = getBlankLabel();
      }
      setLabel(label);
      setInitialDocks("Overview Tools");
   }

   /** convenience method */
   public static void addInt(TermVodel parent, int value) {
      ValueTermVodel child = new ValueTermVodel();
      child.setValue(value, false);
      parent.add(child);
   }

   public String getTicker() {
      return ticker;
   }

   public abstract String getTradingModelLabel();

   /** when trading model filter came in */
   @Override public boolean isHomeFor(PageVodel page) {
      return page instanceof FormulaPage;
   }

   /**
    * A loaded buy child that is still local is renamed and made global as buy_criteria. Sell
    * leaves that point at the buy root are pointed at that child, matching the NOT term built in
    * onNewRecord.
    */
   @Override public void onLoadRecord() {
      super.onLoadRecord();
      setDefaultDates();
      // needed to reconstitute the sell formula
      assert buyInto.getChildCount() == 1;
      TermVodel child = buyInto.getChild(0);

      if (child.isLocal()) {
         // turn into global term
         child.setName("buy_criteria");
         child.setLocal(false);
         // replace out term ref children with new parent....
         for (ValueTermVodel leaf : sellOut.getLeaves()) {
            if (leaf.getValue().equals(buyInto)) {
               // replace child...
               leaf.setValue(child, false);
            }
         }

      }

   }

   public void setGraphsEnabled(boolean setting) {
      // use this on graphs to control user response...

      viewGraph.setEnabled(setting);
   }

   /**
    * Once this page has a record id, the owning filter page's trading model is pointed at this
    * page, without firing an event.
    */
   @Override public void setRecordId(Long recordId) {
      super.setRecordId(recordId);
      if (recordId != null && owner != null) {
         owner.getTradingModel().setValue(new EyeRef(this), false);
      }
   }

   public void setTicker(String ticker) {
      this.ticker = ticker;
   }

   /**
    * The mirror locks the root to the summary ticker name. The summary has to exist before this
    * runs.
    */
   protected void createBuy() {
      // buy formula... display only to the user...
      FieldVodel<String> security = createSecurityMirror();
      security.setLabel("Buy");

      buyInto = new RootTermVodel("buyAfter", "Buy Model Editor", security,
            Ops.BUY_ROOT);
      buyInto.setToolTip("When to buy your security");
      strategy.add(buyInto);
   }

   /**
    * The chart is only enabled while the page is clean, so results are never shown for unsaved
    * formulas.
    */
   protected void createGraphs() {
      /// find appropriate dates for beginning and end to run models against
      /// this may default to returns, prices........ or opt model etc
      viewGraph = TimeChartVodel.createGraph("view", "Results", new Date(),
            new Date());
      viewGraph.setType("StockChart");

      setDefaultDates();

      // enable/disable graphs dep on model state
      addDirtyVodelHandler(new DirtyVodelEvent.DirtyVodelHandler() {
         @Override public void onClean(DirtyVodelEvent event) {
            setGraphsEnabled(true);
         }

         @Override public void onDirty(DirtyVodelEvent event) {
            setGraphsEnabled(false);
         }
      });

      add(viewGraph);
   }

   /** vodel structure */
   @Override protected void createScaffold() {
      // make sure everything is in place.....
      add(strategy);// all other editable parth gathered otherwheres...
      // creates the buy and sell....
      createGraphs();

      // Not an oversight: the page takes the name "Model" once the scaffold is built.
      setName("Model");
      secNote.sec = ((StrackSummaryVodel)summary).sec;
   }

   protected void createSell() {
      // Sell formula... out
      FieldVodel<String> security = createSecurityMirror();
      security.setLabel("Sell");

      sellOut = new RootTermVodel("sellAfter", "Sell Model Editor", security,
            Ops.SELL_ROOT);
      sellOut.setToolTip("When to sell your security");
      strategy.add(sellOut);
   }

   /**
    * Called only once, with strategy still null. It needs the Ops service and a summary with
    * choices, and it creates the buy and sell roots.
    */
   @Override protected void createStrategy() {
      Env.get().requireService(Ops.class);
      assert strategy == null;
      strategy = new StrategyVodel();
      add(strategy);
      // where by symbol comes from
      ((StrackSummaryVodel)summary).choices.watch(strategy);
      // buy and sell now exposed lazily to keep query part out of the way.....
      // could do this later in watch
      createBuy();
      createSell();
   }

   /** push down from summary... for new model no handling */
   @Override protected void onNewRecord() {
      assert Env.get("buy_criteria") == null;

      // joint criteria for success...
      TermVodel buyCriteria = new ValueTermVodel(OpType.boolOp);
      buyCriteria.setName("buy_criteria");
      buyCriteria.setLocal(false);
      buyInto.add(buyCriteria);

      // add NOT (buy after) term....
      TermVodel notBuy = new TermVodel();
      ValueTermVodel notBuyValue = new ValueTermVodel();
      notBuyValue.setValue(buyInto.getChild(0), false);
      notBuy.add(notBuyValue);
      notBuy.becomeOp(Ops.NOT);
      sellOut.add(notBuy);

      strategy.add(buyInto);
      strategy.add(sellOut);
   }

   /**
    * With no end date, the range is the last 3 years ending today with the time removed. Preset
    * dates must both be set, and they have their time removed in place.
    */
   protected void setDefaultDates() {
      // leave time off of calendar
      Calendar cal = DateUtil.getPureCal();
      if (initEndDate == null) {
         assert initStartDate == null;
         // stop at today
         initEndDate = cal.getTime();
         cal.add(Calendar.YEAR, -3);
         // pick a start date 3 years ago from now
         initStartDate = cal.getTime();
      } else {
         assert initEndDate != null;
         assert initStartDate != null;
         // force dates to pure....... locked into preset values.....
         DateUtil.makePure(initEndDate);
         DateUtil.makePure(initStartDate);
      }
      // fit to default results
      viewGraph.range.setValue(initStartDate, initEndDate);

      // update the number again for actual values...entered by user
      viewGraph.range.updateDataRange(true);
   }

   private FieldVodel<String> createSecurityMirror() {
      // locks pick
      FieldVodel<String> mirror = (FieldVodel<String>)
            ((StrackSummaryVodel)summary).sec.tickerName.mirror();
      mirror.labelPos = FieldVodel.LabelPos.None;
      return mirror;
   }

}
