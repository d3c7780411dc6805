/*
 * Lists every month as a row holding start date, end date, portfolio and benchmark monthly
 * returns, then one cell per var series from emitVarValuesFor. The series and dates come from
 * MonthlyStory; includeAllVars and useTypedVars both return true here.
 */
package eye.service.stock.report;

import eye.transfer.EyeType;

import java.util.ArrayList;

public class AllMonthsStory extends MonthlyStory {

   @Override
   protected boolean checkForVars() {
      return true;
   }

   @Override
   protected void emitReport() {
      result.addColumnNames("From", "To", "Monthly Returns");
      result.addColumnTypes(EyeType.Date, EyeType.Date, EyeType.Percent, EyeType.Percent);
      emitBenchmarkColumn();
      // scores, benchmarkScores, startDates and endDates are read with the same index, so they
      // must have equal lengths.
      assert scores.length == benchmarkScores.length : scores.length + " and " + benchmarkScores.length
            + " should match";
      for (int i = 0; i < scores.length; i++) {
         ArrayList<Object> data = new ArrayList<>();
         double portfolio = scores[i];
         double bench = benchmarkScores[i];
         data.add(startDates.get(i));
         data.add(endDates.get(i));
         data.add(portfolio);
         data.add(bench);
         emitVarValuesFor(data, i, false);
         result.addRow(data);
      }
   }

   @Override
   protected boolean includeAllVars() {
      return true;
   }

   @Override
   protected boolean useTypedVars() {
      return true;
   }
}
