/*
 * Builds drawdown and total-return summary rows from a time table of cumulative percent returns
 * for a portfolio, its benchmark and any var columns. calcTimeRows copies the table columns into
 * the inherited scores, benchmarkScores, varScores and startDates fields, and calcMaxDrawDown and
 * the getters read those fields. appendReport calls setData before it reads them, then adds a
 * total returns row followed by a drawdown row.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AbsoluteDailyStory extends TimeTableStory {

   public AbsoluteDailyStory() {}

   public AbsoluteDailyStory(
         TimeTableStory dailyReturnSeries) {
      copy(dailyReturnSeries);
   }

   public void appendReport(TimeTableModel table, EyeTable results) {
      // Loads the given table into this story's series; every read of scores and benchmarkScores
      // below depends on this step running first.
      setData(table, null);
      // Row layout: cell 0 is the label, cell 1 the portfolio, cell 2 the benchmark, and cells
      // from 3 onward one per var series, in varScores order.
      Object[] data = new Object[results.getColumnCount()];
      data[0] = "<b title='Largest peak to value loss. ex. 20% means that from a peak,"
         + " the portfolio lost 20%'>Drawdown</b>";
      PeriodScore drawDown = calcMaxDrawDown(scores);
      if (drawDown == null) {
         data[1] = "None";
      } else {
         data[1] = drawDown.toString();
      }
      PeriodScore benchDrawDown = calcMaxDrawDown(benchmarkScores);
      if (benchDrawDown == null) {
         data[2] = "None";
      } else {
         data[2] = benchDrawDown.toString();
      }
      if (hasVars()) {
         int pos = 3;
         for (double[] vscores : varScores) {
            PeriodScore varDrawDown = calcMaxDrawDown(vscores);
            data[pos++] = varDrawDown == null ? "None" : varDrawDown.toString();
         }
      }
      // The total returns row is added before the drawdown row, so it appears above it in results.
      emitTotalReturns(results);
      results.addRow(data);
   }


   /** Calculates the peak, then the furthest retracement of that peak, that is the answer */
   public PeriodScore calcMaxDrawDown(
         double[] returnSeries) {
      // With fewer than two points no value can follow a peak, so there is no drawdown to report.
      if (returnSeries.length < 2) {
         return null;
      }
      assert startDates.size() == returnSeries.length;
      // Both start at the lowest double, so the first value always becomes the peak and any later
      // computed loss replaces answer.
      double peak = (-Double.MAX_VALUE), answer = peak;
      int end = -1, candStart = -1, start = -1;
      for (int i = 0; i < returnSeries.length; i++) {
         double current = returnSeries[i];
         if (current > peak) {
            peak = current;
            candStart = i;
         } else {
            //percent lost from the peak
            double diff = -1 * (100 + current) / (100 + peak) + 1;
            diff *= 100;
            // Using >= lets a later equal loss replace an earlier one, and a value equal to the
            // peak (loss 0) still sets end.
            if (diff >= answer) {
               answer = diff;
               end = i;
               start = candStart;
            }
         }
      }
      // end stays -1 only when every value is strictly higher than all before it, so no
      // retracement exists.
      if (end == -1) {
         return null;
      }
      return new PeriodScore(answer, startDates.get(start), startDates.get(end));
   }

   public EyeTable createTable() {
      result.addColumnNames("", "Returns");
      emitBenchmarkColumn();
      return result;
   }

   public double getDrawdown() {
      PeriodScore result = calcMaxDrawDown(scores);
      if (result == null) {
         return Double.NaN;
      }
      return result.result;
   }

   /**
    * The rate of return if the portfolio was bought on day 1,
    * and sold on last day.
    */
   public double getTotalReturns() {
      if (scores.length == 0) {
         return Double.NaN;
      }
      return scores[scores.length - 1];
   }

   public List<Double> getVarReturns() {
      if (hasVars()) {
         // Var arrays are allocated with the same length as scores, so the last index of scores is
         // valid for each of them.
         int last = scores.length - 1;
         List<Double> result = new ArrayList<>();
         for (double[] varS : varScores) {
            result.add(varS[last]);
         }
         return result;
      }
      // Returns null rather than an empty list when there are no var series; callers must check.
      return null;
   }

   public EyeTable report(
         AbsoluteDailyStory toReport) {
      copy(toReport);
      return report(toReport.table);
   }

   @Override
   protected double adjustToAnnual(
         double total) {
      // Absolute cumulative returns are not annualized through this path, so the call is rejected.
      throw ExceptionUtil.throwUnsupported();
   }

   @Override
   protected int calcTimeRows(TimeTableModel table) {
      int rows = table.getRowCount();
      // Arrays are rebuilt on each call, but startDates is only appended to; the assert at the end
      // expects it to be empty beforehand.
      scores = new double[rows];
      benchmarkScores = new double[rows];
      if (hasVars()) {
         varScores = new ArrayList<>();
         for (int i = 0; i < varCols.size(); i++) {
            varScores.add(new double[scores.length]);
         }
      } else {
         varScores = null;
      }
      for (int i = 0; i < table.getRowCount(); i++) {
         // Portfolio and benchmark cells must hold Double and column 0 a Long epoch time, or the
         // casts throw ClassCastException.
         scores[i] = (Double) table.getValueAt(i, columnIndex);
         benchmarkScores[i] = (Double) table.getValueAt(i, benchmarkCol);
         startDates.add(new Date((Long) table.getValueAt(i, 0)));
         if (varScores != null) {
            int varPos = 0;
            for (Integer varCol : varCols) {
               varScores.get(varPos++)[i] = (Double) table.getValueAt(i, varCol);
            }
         }
      }
      assert startDates.size() == scores.length;
      return rows;
   }

   @Override
   protected boolean checkForVars() {
      return true;
   }

   @Override
   protected void emitReport() {
      result.addColumnNames("Summary", "Returns");
      emitBenchmarkColumn();
   }

   @Override
   protected boolean includeAllVars() {
      return false;
   }

   @Override
   protected void timeFrameInit() {}

   @Override
   protected void timeFrameUpdate() {}

   /**
    * Emit the total returns of the portfolio, benchmark and vars over the investment period
    */
   private void emitTotalReturns(EyeTable results) {
      // On empty data last is -1, but the early return below keeps it from being used as an index.
      int last = scores.length - 1;
      if (scores.length == 0) {
         // This fallback row has three cells whatever the number of var columns.
         results.addRow("<b>Total Returns </b>", "Not Available", "Not Available");
         return;
      }
      List<String> data = ListUtil.create("<b>Total Returns</b>", //
            percent(scores[last]), //
            percent(benchmarkScores[last]));
      if (varScores != null) {
         for (double[] vScores : varScores) {
            data.add(percent(vScores[last]));
         }
      }
      results.addRow(data);
   }

   /** Represents the result, and the period in which said result was achieved */
   private class PeriodScore {
      double result;
      Date start, end;

      public PeriodScore(double result2, Date start2, Date end2) {
         this.result = result2;
         this.start = start2;
         this.end = end2;
      }

      @Override
      public String toString() {
         try {
            // The date span of the peak and the trough goes into the tooltip, and the loss is
            // shown as a percent.
            return "<span title='" + DateUtil.format(start, end) + "'>"
                  + NumberUtil.formatAsPercent(result) + "</span>";
         } catch (Exception e) {
            // Any failure while formatting the dates or the number yields this fixed text instead
            // of an exception.
            return "Daily Story";
         }
      }
   }
}
