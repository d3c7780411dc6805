/*
 * Turns a time-indexed table into one score per time window, with parallel benchmark and
 * extra-variable series, and then emits summary rows from them. init picks the variable columns
 * and the date range. If no scores exist yet, it calls calcTimeRows, which walks the windows
 * produced by the subclass hooks timeFrameInit and timeFrameUpdate and reads each window's value
 * into scores, benchmarkScores and varScores, all indexed by the same row. The arrays are then
 * trimmed to the number of windows filled. Summary and row emitters evaluate statistics on these
 * arrays and format them as percents, annualized through the subclass's adjustToAnnual when asked.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ListUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.moment.GeometricMean;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;

/**
 * 
 * Base class for risk/return analysis over time
 * 
 */
public abstract class TimeTableStory extends TableStory {

   protected double[] benchmarkScores;
   /**
    * A value of -1 means no benchmark; calcBenchmark may resolve it from the table.
    */
   public int benchmarkCol = -1;
   public List<Integer> varCols = new ArrayList();
   /**
    * One array per entry of varCols, in the same order, sharing row indexes with scores; it is
    * null when there are no variables.
    */
   public List<double[]> varScores;
   public Date startRange;
   public Date endRange;

   protected ArrayList<Date> startDates = new ArrayList<Date>();
   protected ArrayList<Date> endDates = new ArrayList<Date>();
   protected TimeTableModel curSlaveModel;

   protected Date curStart;
   protected Date curEnd;
   protected ArrayList<Double> stdDevs;
   protected ArrayList<Double> avgs;

   /**
    * Shares the other story's arrays and lists by reference, not by copy. Because scores is then
    * non-null, init skips recomputing the windows.
    */
   public TimeTableStory copy(TimeTableStory stats) {
      startDates = stats.startDates;
      endDates = stats.endDates;

      startRange = stats.startRange;
      endRange = stats.endRange;

      scores = stats.scores;

      benchmarkScores = stats.benchmarkScores;
      benchmarkCol = stats.benchmarkCol;

      varCols = stats.varCols;
      varScores = stats.varScores;

      assert benchmarkCol == -1 || benchmarkScores != null;
      return this;
   }

   public String emitAnnualized(String s) {
      return Colors.wrap(s, Color.decode("#663300"));
   }

   /**
    * Scores are raised to a base of 100 so they are positive, averaged geometrically, then lowered
    * again. For example, 10 and -10 give sqrt(110*90) - 100 ≈ -0.50.
    */
   public double getAverage() {
      double[] ar = adjustBy100(scores);
      return new GeometricMean().evaluate(ar) - 100;
   }

   public double getStd() {
      return new StandardDeviation().evaluate(scores);
   }

   /**
    * Marks the matched slot NaN in the caller's array, so repeated equal scores map to successive
    * indexes; returns -1 when no slot matches.
    */
   public int getTimedIndex(double score, double[] histogram) {
      for (int i = 0; i < histogram.length; i++) {
         if (NumberUtil.equal(score, histogram[i])) {
            histogram[i] = Double.NaN;
            return i;
         }
      }

      return -1;
   }

   public boolean hasVars() {
      // can be turned off in yml
      return checkForVars() && ListUtil.hasContent(varCols);
   }

   /**
    * var is a position in varCols, not a table column.
    */
   public boolean isVarScaled(int var) {
      int col = varCols.get(var);
      return ((TimeTableModel) super.table).isScaled(col);
   }

   @PercentRange
   abstract protected double adjustToAnnual(double percentPerPeriod);

   @Override
   protected void calcDataColumn(Object score) {
      super.calcDataColumn(score);
      // Resolves the benchmark only after the base class has processed the data column.
      calcBenchmark();
   }

   /**
    * Precondition: scores, and benchmarkScores when a benchmark is set, are sized large enough for
    * every window. Returns the number of windows written.
    */
   protected int calcTimeRows(TimeTableModel t) {
      timeFrameInit();

      curSlaveModel = new TimeTableModel();
      curSlaveModel.setTableData(t.getTable());

      int row = 0;

      if (hasVars()) {
         varScores = new ArrayList<double[]>();
         for (int var = 0; var < varCols.size(); var++) {
            varScores.add(new double[scores.length]);
         }
      } else
         varScores = null;

      // The walk stops as soon as a window reaches past endRange or starts before startRange.
      while (true) {
         if (curEnd.after(endRange) || curStart.before(startRange))
            break;

         curSlaveModel.setRange(curStart, curEnd, true);
         scores[row] = curSlaveModel.getLastValue(columnIndex);

         if (benchmarkCol > -1) {
            double benchReturn = curSlaveModel.getLastValue(benchmarkCol);
            benchmarkScores[row] = benchReturn;
         }

         if (hasVars()) {
            int var = 0;
            for (int col : varCols) {

               double[] rowVarScores = varScores.get(var++);

               // Scaled columns take the last value in the window; other columns take the window's
               // mean.
               if (t.isScaled(col))
                  rowVarScores[row] = curSlaveModel.getLastValue(col);
               else {
                  // take average of period
                  double[] ar = curSlaveModel.createDoubleColumn(col);
                  rowVarScores[row] = new Mean().evaluate(ar);

               }
            }
         }

         // startDates and endDates grow in step with row, so list index i describes scores[i].
         row++;
         startDates.add(curStart);
         endDates.add(curEnd);
         timeFrameUpdate();
      }

      return row;
   }

   protected boolean checkForVars() {
      return false;
   }

   /**
    * Column order here (benchmark, then variables) must match the value order that the row
    * emitters append.
    */
   protected void emitBenchmarkColumn() {
      if (benchmarkCol > -1)
         result.addColumnNames(super.table.getColumnLabel(benchmarkCol));

      if (hasVars())
         emitVarHeaders();
   }

   protected ArrayList<Double> emitGeoSummaryRow(String label, AbstractUnivariateStatistic stats,
         boolean annualized) {

      double[] ar = adjustBy100(scores);
      double score = stats.evaluate(ar) - 100;      
      String s = percent(score, annualized);
      // A NaN geometric mean with any value at or below 0, meaning a loss of 100% or more in a
      // period, is shown as bankrupt.
      if (Double.isNaN(score)) {
         for (double cur : ar) {
            if (cur <= 0) {
               s = "bankrupt";
            }
         }
      }
      
      ArrayList<String> strVals = new ArrayList<String>();
      ArrayList<Double> doubleVals = new ArrayList<Double>();
      strVals.add(label);
      strVals.add(s);
      // doubleVals mirrors the row's value cells in order: score, benchmark if present, then each
      // variable.
      doubleVals.add(score);

      if (benchmarkCol > -1) {
         double benchScore = stats.evaluate(adjustBy100(benchmarkScores)) - 100;
         strVals.add(percent(benchScore, annualized));
         doubleVals.add(benchScore);
      }

      if (hasVars())
         for (int i = 0; i < varScores.size(); i++) {
            double varScore = stats.evaluate(adjustBy100(varScores.get(i))) - 100;

            strVals.add(percent(varScore, annualized));
            doubleVals.add(varScore);
         }

      result.addRowWithNulls(strVals);
      return doubleVals;

   }

   protected ArrayList<Double> emitSummaryRowWithBench(String label,
         AbstractUnivariateStatistic stats, boolean annualized) {
      // Unlike the geometric row, this applies the statistic directly to the percent values.
      double score = stats.evaluate(scores);
      double benchScore = stats.evaluate(benchmarkScores);
      List<String> strVals = ListUtil.create(label, percent(score, annualized),
            percent(benchScore, annualized));

      ArrayList<Double> doubleVals = new ArrayList<Double>();
      doubleVals.add(score);
      doubleVals.add(benchScore);

      if (hasVars())
         for (double[] varScores : varScores) {
            double varScore = stats.evaluate(varScores);
            doubleVals.add(varScore);
            strVals.add(percent(varScore, annualized));
         }

      result.addRowWithNulls(strVals);
      return doubleVals;
   }

   @Override
   protected void emitSummary() {
      String avg = "<br>" + Styles.Fonts.emitHtml(10, "Annualized", "#333333");
      // The averages and standard deviations are kept in fields; the median row's values are
      // discarded. The standard deviation is reported per period, not annualized.
      avgs = emitGeoSummaryRow(
            "<span title='Geometic Average'><b>Average </b>" + avg + "</span> ",
            new GeometricMean(), true);
      emitSummaryRowWithBench("<b>Median</b>" + avg, new Median(), true);
      stdDevs = emitSummaryRowWithBench(
            "<b title='Monthly Standard Deviation'>Standard Deviation</b>",
            new StandardDeviation(), false);
   }

   protected void emitVarHeaders() {
      if (hasVars()) {
         if (useTypedVars()) {
            emitTypedVarHeaders();
            return;
         }

         for (int col : varCols) {
            String label = super.table.getColumnLabel(col);
            result.addColumn(label, EyeType.String);
            result.addColumnColor(label, "gray");
            result.addColumnDescription(label, super.table.getTable().getColumnDescription(col));
         }
      }
   }

   protected void emitVarValuesFor(List vals, int row, boolean annualized) {

      if (useTypedVars()) {
         emitTypedVarValuesFor(vals, row);
         return;
      }

      if (hasVars())
         for (int var = 0; var < varScores.size(); var++) {
            double varScore = varScores.get(var)[row];

            // Scaled variables are shown as percents; the rest use plain float formatting.
            if (isVarScaled(var))
               vals.add(percent(varScore, annualized));
            else
               vals.add(EyeType.Float.format(Double.valueOf(varScore)));
         }
   }

   protected boolean includeAllVars() {
      return false;
   }

   @Override
   protected final void init() {
      TimeTableModel tt = (TimeTableModel) super.table;

      // varCols is set on every call, even when scores were already supplied by copy.
      if (includeAllVars())
         varCols = tt.getPlottedVars();
      else
         varCols = tt.getScaledVars();

      // A caller-set range is kept; only missing ends default to the table's first and last dates.
      if (startRange == null)
         startRange = new Date(tt.getFirstDate());

      if (endRange == null)
         endRange = new Date(tt.getLastDate());

      if (scores != null)
         return;

      // Arrays start at the table's row count and are cut to the number of windows filled once
      // calcTimeRows returns.
      scores = new double[tt.getRowCount()];
      if (benchmarkCol > -1)
         benchmarkScores = new double[tt.getRowCount()];

      int rowCount = calcTimeRows(tt);

      scores = Arrays.copyOfRange(scores, 0, rowCount);
      if (benchmarkCol > -1)
         benchmarkScores = Arrays.copyOfRange(benchmarkScores, 0, rowCount);

      if (hasVars())
         for (int var = 0; var < varScores.size(); var++) {
            varScores.set(var, Arrays.copyOfRange(varScores.get(var), 0, rowCount));
         }
   }

   protected String percent(double s) {
      return EyeType.Percent.format(s);
   }

   protected final String percent(double score, boolean annualized) {
      if (annualized)
         return emitAnnualized(percent(adjustToAnnual(score)));
      else
         return percent(score);
   }

   abstract protected void timeFrameInit();

   abstract protected void timeFrameUpdate();

   protected boolean useTypedVars() {
      return false;
   }

   /**
    * Percent to a level on a base of 100, for example -5 becomes 95, so geometric statistics see
    * positive values.
    */
   private double[] adjustBy100(double[] scores) {
      // convert it to geo
      ArrayRealVector vector = new ArrayRealVector(scores);
      vector.mapAddToSelf(100);
      return vector.getDataRef();
   }

   private void calcBenchmark() {
      if (benchmarkCol == -1) {
         EyeTable table = super.table.getTable();
         List<String> tickers = (List) table.require("benchmarkColumnNames");
         // Takes the first listed benchmark name. If that name is not a column, indexOf leaves
         // benchmarkCol at -1.
         benchmarkCol = table.getColumnNames().indexOf(tickers.get(0));

      }
   }

   private void emitTypedVarHeaders() {
      if (hasVars())
         for (int col : varCols) {
            String label = super.table.getColumnLabel(col);
            if (((TimeTableModel) super.table).isScaled(col))
               result.addColumn(label, EyeType.Percent);
            else
               result.addColumn(label, EyeType.Float);

            result.addColumnColor(label, "gray");
            result.addColumnDescription(label, super.table.getTable().getColumnDescription(col));
         }
   }

   /**
    * Raw doubles are added; formatting is left to the Percent or Float column types set in
    * emitTypedVarHeaders.
    */
   private void emitTypedVarValuesFor(List vals, int row) {
      if (hasVars())
         for (int var = 0; var < varScores.size(); var++) {
            double varScore = varScores.get(var)[row];
            vals.add(varScore);
         }
   }
}
