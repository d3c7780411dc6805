/*
 * Holds a ticker from the ticker service as its value and keeps its child fields in step with it.
 * An id change looks the ticker up by id. A name entered with an event looks it up by name, and an
 * unknown name throws. onValueChange copies the current ticker's note, id, symbol, company and
 * description into the children without firing events, or clears all of them when there is no
 * ticker.
 */
package eye.page.stock;

import eye.service.stock.TickerService;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.HasValueVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.event.ValueChangeEvent;

public class SecVodel extends HasValueVodel<TickerService.Ticker> {

   public final StringVodel tickerName;
   public final StringVodel tickerId;
   public final FieldVodel<String> company;
   public final FieldVodel<String> description;

   /**
    * The note's back-reference to this vodel is set in the constructor.
    */
   public final SecNoteVodel note; // display only, set up automatically

   public SecVodel(boolean local) {
      // presumes setLocal() gets set for all individual prop
      setLocal(local);
      setName("sec");

      tickerId = (StringVodel)add(new TextBoxVodel());

      tickerId.setLocal(local);
      tickerId.setNeverRendered(true);
      tickerId.setName("security");

      note = add(new SecNoteVodel());
      note.sec = this;

      tickerId.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
         @Override public void onVodelChange(ValueChangeEvent event) {
            // A blank or null id leaves the ticker null, which clears every child through
            // onValueChange.
            TickerService.Ticker subj = null;
            String txt = tickerId.getValue();
            if (StringUtil.hasContent(txt)) {
               subj = TickerService.get().getTickerById(txt);
            }
            setValue(subj, false);
         }
      });

      tickerName = (StringVodel)add(new TextBoxVodel() {
         @Override public void setValue(String name, boolean fireEvent) {
            // check ticker name; promote to real ticker if possible
            if (StringUtil.equals(name, getValue())) {
               return;
            }
            // Only a set that fires an event and has a non-null name is checked against the
            // service. Silent sets and null just store the text.
            if (fireEvent && name != null) {
               TickerService.Ticker ticker = TickerService.get().getTickerByName(name);
               if (ticker == null) {
                  // Thrown before any value changes, so an unknown entry leaves the current ticker
                  // in place.
                  throw new DataEntryException(name
                        + " is not a known ticker");
               }
               // Sets the owning vodel's ticker, with an event, rather than this field's text.
               SecVodel.this.setValue(ticker, true);
            } else {
               super.setValue(name, fireEvent);
            }
         }
      });

      tickerName.setLocal(local);
      tickerName.labelPos = FieldVodel.LabelPos.Section;
      tickerName.setLabel("Security");
      tickerName.setLocal(true);
      tickerName.setRequired(true);
      tickerName.setName("securityLabel");
      tickerName.setDefaultContent("click to add ticker");

      company = (FieldVodel<String>)createPart("company", new TextBoxVodel());
      description = (FieldVodel<String>)createPart("description", new TextAreaVodel());
   }

   public SecVodel(String name, boolean local) {
      this(local);
      // save as a part manner.....assume asked to save some other way...
      saved = false;
      setName(name);
   }

   /** from ticker service */
   public String getFullDescription() {
      if (getValue() != null) {
         return getValue().getFullDescription();
      }
      return null;
   }

   public String getNote() {
      return note.noteBox.getValue();
   }

   public void hideFullDescription() {
      // Looks up by the current id field rather than reading getValue().
      TickerService.Ticker ticker = TickerService.get().getTickerById(tickerId.getValue());
      description.setValue(ticker.getDescription(), false);
   }

   @Override public void populate(String line) {
   }

   public void setValue(String tickerName, boolean fireEvent) {
      // For example, a name with no matching ticker throws "<name> is not a known ticker" and
      // changes nothing.
      TickerService.Ticker ticker = TickerService.get().getTickerByName(tickerName);
      if (ticker == null) {
         throw new DataEntryException(tickerName + " is not a known ticker");
      }
      setValue(ticker, fireEvent);
   }

   @Override protected void onValueChange() {
      TickerService.Ticker ticker = getValue();
      // With no ticker, every child field is cleared.
      if (ticker == null) {
         note.noteBox.setValue(null, false);
         tickerId.setValue(null, false);
         tickerName.setValue(null, false);
         company.setValue(null, false);
         description.setValue(null, false);
      } else {
         note.noteBox.setValue(ticker.getNote(), false);
         tickerId.setValue(ticker.getId(), false);
         tickerName.setValue(ticker.getSymbol(), false);
         company.setValue(ticker.getCompany(), false);
         description.setValue(ticker.getDescription(), false);
      }
   }

}
