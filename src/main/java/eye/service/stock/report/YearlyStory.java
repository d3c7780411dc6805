/*
 * Builds consecutive one-year windows that step backward from the first day of the month of
 * endRange, and emits one row per window. The first window ends on that month start and begins a
 * year earlier. Each update shifts both ends back a year. Because each period is already a year,
 * annualizing leaves values unchanged.
 */
package eye.service.stock.report;

import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * the core year by year fixed time ranges, always updating.  
 * implement emitReport
 * 
 */
public abstract class YearlyStory extends TimeTableStory {

   @Override
   protected double adjustToAnnual(double percentPerPeriod) {
      return percentPerPeriod;
   }

   /**
    * Values are appended in the header order: name, score, benchmark if set, then each variable.
    */
   protected void emitRow(String name, int row, boolean annualized) {
      double score = scores[row];
      List vals = new ArrayList();

      vals.add(name);
      vals.add(percent(score, annualized));

      if (benchmarkCol > -1)
         vals.add(percent(benchmarkScores[row], annualized));

      if (hasVars())
         for (double[] var : varScores) {
            vals.add(percent(var[row], annualized));
         }

      result.addRow(vals);

   }

   @Override
   protected void timeFrameInit() {
      // endRange is copied so that setDate does not change the caller's range; for example, Mar 15
      // becomes Mar 1, and the window starts Mar 1 a year earlier.
      curEnd = new Date(endRange.getTime());
      if (curEnd.getDate() != 1)
         curEnd.setDate(1);

      curStart = DateUtil.addYears(curEnd, -1);
   }

   @Override
   protected void timeFrameUpdate() {
      curEnd = DateUtil.addYears(curEnd, -1);
      curStart = DateUtil.addYears(curStart, -1);
   }
}
