package eye.page.stock;

import eye.service.stock.TickerService;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.UserParseException;

/**
 * Common logic with other existing pages involving trading strategy .
 */
public class StrackSummaryVodel extends PageSummaryVodel {

   public FieldVodel<String> alternative;

   public SecVodel sec;
   /**
    * choices: plot class? ET? - other funds - bonds - commodities - funds in
    * same industry - funds in same interest type
    */
   public ChoiceSummaryVodel choices;

   /** comparison lines graphed with base */
   public TickerListVodel benchmarks;
   public RefVodel plotPanel;

   /**
    * The order is fixed: alternative must exist before the benchmark text reads its value, and sec
    * before its handler can reach update().
    */
   public StrackSummaryVodel(String theName) {
      super(theName);

      labelBox.setDefaultContent("Add Name");

      // select chart panel
      // add formula class
      plotPanel = (RefVodel)add(new RefVodel("ref-plot-panel", "Plot Panel "));
      plotPanel
            .setInstructions("<HTML> Plot Panels represent useful sets of plotted terms.<br/>"
                  + " Create your own plot panels by adding a formula under the<br/>"
                  + " <b>Plot Panel </b> category.");
      plotPanel.filter = "Plot Panel";
      plotPanel.recordType = EyeType.macro;

      // make terse version.....
      alternative = (FieldVodel<String>)add(new TextBoxVodel() {
         {
            setType("TextBox");
         }
         @Override public String formatValue() {
            return EyeTableModel.formatColumnLabel(getValue());
         }

         @Override public String formatValueForEdit() {
            return super.getValue();
         }

         // Typed entry accepts "_cash" or "$" as is; anything else is upper-cased and must be a
         // known ticker, or UserParseException is thrown. Values set without firing are not
         // checked, so "SPY" goes in unchecked.
         @Override public void setValue(String value, boolean fireEvent) {
            if (fireEvent) {
               // look to service for cash and real securities.....
               if ("_cash".equals(value) || "$".equals(value)) {
                  super.setValue(value, fireEvent);
                  return;
               }
               if (value != null) {
                  value = value.toUpperCase();
               }
               TickerService.Ticker ticker = TickerService.get().getTickerByName(value);
               if (ticker == null) {
                  throw new UserParseException(value
                        + " must be a recognized security");
               }
            }
            super.setValue(value, fireEvent);
         }
      });

      alternative.setName("benchmark");
      alternative
            .setInstructions("<HTML>Use <b>$</b> to model keeping your money completely out of the market.</HTML>");

      // This replaces the instructions set just above; only the cash wording is kept.
      alternative
            .setInstructions("<HTML>Use <b>$</b> to invest in cash.</HTML>");
      alternative.setValue("SPY", false);
      alternative.labelPos = FieldVodel.LabelPos.Section;

      // benchmarks to compare against...if needed....
      benchmarks = add(new TickerListVodel("meta-benchmarks"));

      // when primary changes, alternative text changes too
      ValueChangeEvent.ValueChangeHandler change = new ValueChangeEvent.ValueChangeHandler() {
         @Override public void onVodelChange(ValueChangeEvent event) {
            // update alternate text
            update();
         }
      };
      // default visual name ...

      benchmarks.emptyText = "Show "
            + EyeTableModel.formatColumnLabel(alternative.getValue());
      benchmarks.inputLabel = "<HTML>Will use alternative investment by default. <br/>"
            + "Otherwise, select tickers to compare against";

      // SINGLE TICKER ...symbol + company
      // mechanism for selecting one and filling another one...... set local for
      // now
      sec = new SecVodel("strack summary sec", false);
      sec.addValueChangeHandler(change);
      add(sec);

      // choices from filter.... or buy/sell or switch mode on ops....fixed to
      // primary stock...
      choices = (ChoiceSummaryVodel)(add(new ChoiceSummaryVodel()));
      choices.setReadOnly(true);
      choices.setName("strategyChoices");
   }

   /**
    * Builds the label from the ticker name, so a cleared ticker shows as "When null is sold,
    * invest in ".
    */
   protected void update() {
      alternative.setLabel("When " + sec.tickerName.getValue()
            + " is sold, invest in ");
   }

}
