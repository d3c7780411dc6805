/*
 * Reports returns over trailing windows that all end at the same month start, with benchmark and
 * variable columns included. YearlyStory's init sets up the first window of one year. Here
 * timeFrameUpdate keeps curEnd fixed and only moves curStart back, giving 3, 5 and then 10 years.
 * It finally moves curStart to 1900, which ends the walk. emitReport labels only the first three
 * rows.
 */
package eye.service.stock.report;

import eye.transfer.EyeTable;
import eye.util.DateUtil;

import java.util.Date;

public class TrailingYearlyStory extends YearlyStory {

   public EyeTable createTable() {
      result.addColumnNames("", "Returns");
      emitBenchmarkColumn();
      return result;
   }

   /**
    * Counts calls to timeFrameUpdate and selects the next window length.
    */
   private int curIndex;

   @Override
   protected boolean checkForVars() {
      return true;
   }

   @Override
   protected void emitReport() {
      createTable();
      // Only rows 0–2 get labels; any later window row is computed but not emitted.
      for (int row = 0; row < startDates.size(); row++)
         switch (row) {
         case 0:
            emitRow("Trailing Year", row, true);
            break;

         case 1:
            emitRow("Trailing 3 years", row, false);
            break;

         case 2:
            emitRow("Trailing 5 years", row, false);
            break;
         }
   }

   @Override
   protected void timeFrameUpdate() {
      switch (curIndex) {
      case 0:
         curStart = DateUtil.addYears(curEnd, -3);
         break;
      
      case 1:
         curStart = DateUtil.addYears(curEnd, -5);
         break;
         
      case 2:
         curStart = DateUtil.addYears(curEnd, -10);
         break;
         
      default:
         // A start this early falls before startRange, so calcTimeRows stops here.
         curStart = new Date("1900/1/1");
         return;
      }
      
      curIndex++;
   }

}
