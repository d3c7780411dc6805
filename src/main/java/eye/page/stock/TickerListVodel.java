package eye.page.stock;

import eye.service.stock.TickerService;
import eye.vodel.FieldVodel;
import eye.vodel.HasListVodel;

public class TickerListVodel extends HasListVodel<TickerService.Ticker> {

   /** widget for adding new ticker .. */
   public SecVodel scratchSec;
   public String inputLabel;
   public String emptyText;
   public FieldVodel.LabelPos labelPos = FieldVodel.LabelPos.None;

   /** base model for use in many places */
   public TickerListVodel(String theName) {
      setName(theName);

      // The scratch ticker is local and read-only.
      scratchSec = new SecVodel(true);
      // view only mode
      scratchSec.setReadOnly(true);
      add(scratchSec);
   }

   /**
    * The stored data must be a ticker id String; an unknown id gives null.
    */
   @Override public TickerService.Ticker populateValue(Object data) {
      // data is the id of the ticker, as in Ticker.getId()
      return TickerService.get().getTickerById((String)data);
   }

}
