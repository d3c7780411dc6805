/*
 * Turns the cumulative results of an AbsoluteDailyStory into annualized return, alpha and beta
 * rows. The constructor keeps the source's final portfolio, var and benchmark returns, while
 * calcTimeRows loads the table's per-row geo values as percents for the beta calculation. alpha
 * and beta are cached in fields where NaN means not yet computed: getAlpha computes on first use
 * and sets beta as a side effect, so getBeta returns NaN until getAlpha or calcAlpha has run.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.charactoristic.GeoRange;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ArrayUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@PercentRange
public class DailyStory extends TimeTableStory {

   /**
    * Portfolio total return in percent, taken from the last value of the source story.
    */
   double returns;

   List<Double> varReturns;

   double benchReturn;

   /**
    * NaN marks a value not yet computed; calcAlpha fills both fields.
    */
   @GeoRange
   private double beta = Double.NaN, alpha = Double.NaN;

   public DailyStory(
         AbsoluteDailyStory soFar) {
      // The source must have at least one benchmark score, or the index length - 1 on the next
      // line is -1 and throws.
      returns = soFar.getTotalReturns();
      varReturns = soFar.getVarReturns();
      benchReturn = soFar.benchmarkScores[soFar.benchmarkScores.length - 1];
   }

   public void appendReport(
         TimeTableModel table,
         EyeTable results) {
      setData(table, null);
      List<String> data = ListUtil.create("<b title=''>Annual Returns</b>",
            returnHelper(returns), returnHelper(benchReturn));
      if (varReturns != null) {
         for (Double ret : varReturns) {
            data.add(returnHelper(ret));
         }
      }
      results.addRowWithNulls(data);
      // The alpha row is added only for more than two rows, while calcAlpha itself accepts two.
      if (scores.length > 2) {
         emitAnnualAlpha(results);
      }
   }

   @GeoRange
   public double calcAlpha() {
      if (scores.length < 2) {
         throw new IllegalStateException("Cannot compute alpha with only 1 data point");
      }
      // Beta comes from the per-row series, while alpha uses the totals stored by the constructor.
      beta = TimeSeriesUtil.beta(scores, benchmarkScores);
      assert !Double.isNaN(beta);
      alpha = alpha(returns, beta);
      return alpha;
   }

   public void emitAlphaAndBeta(
         EyeTable results) {
      // getAlpha also sets beta when it computes, so beta must be read after this call.
      double alpha = getAlpha();
      assert !Double.isNaN(alpha);
      List<Object> betaReturns = //
            ListUtil.create(
                  "<b title='Beta Return, using daily Beta against benchmark " + "'>Beta (Daily) </b>",
                  beta, null);
      List<String> alphaReturns = //
            ListUtil.create("<b title='Alpha Returns, using Daily Beta against benchmark "
                  + "and 1y treasury for risk free calculation'>Alpha Returns</b>",
                  NumberUtil.formatGeoAsPercent(alpha), null);
      List<String> alphaAnnual = //
            ListUtil.create("<b title='Annual Alpha Returns, using Daily Beta against benchmark"
                  + " and 1y treasury for risk free calculation'>Annualized Alpha</b>",
                  formatTotalAsAnnual(alpha), null);
      if (hasVars()) {
         // varReturns is walked in step with varScores, so both need the same number of series in
         // the same order; a shorter varReturns makes next() throw.
         Iterator<Double> iter = varReturns.iterator();
         for (double[] vscore : varScores) {
            assert vscore.length == benchmarkScores.length : vscore.length + " should have been "
                  + benchmarkScores.length + " for:\n" + ArrayUtil.toString(vscore);
            double vBeta = TimeSeriesUtil.beta(vscore, this.benchmarkScores);
            betaReturns.add(vBeta);
            double vAlpha = alpha(iter.next(), vBeta);
            alphaReturns.add(NumberUtil.formatGeoAsPercent(vAlpha));
            alphaAnnual.add(formatTotalAsAnnual(vAlpha));
         }
      }
      results.addRowWithNulls(betaReturns);
      results.addRowWithNulls(alphaReturns);
      results.addRowWithNulls(alphaAnnual);
   }

   public double getAlpha() {
      // Computes once and caches; a NaN result would be recomputed on every call.
      return Double.isNaN(alpha) ? calcAlpha() : alpha;
   }

   /**
    * Annualized is a term used to separate two radically different things that share the same name
    * (1) each are a total return in a year <br>
    * (2) total return extended out to a year scale
    *
    * Using this formula follows (2).
    */
   @GeoRange
   public double getAnnualizedAlpha() {
      return convertToAnnualFromTotal(getAlpha());
   }

   public double getBeta() {
      return beta;
   }

   public EyeTable report(
         DailyStory toReport) {
      copy(toReport);
      return report(toReport.table);
   }

   @Override
   protected double adjustToAnnual(
         double total) {
      throw ExceptionUtil.throwUnsupported();
   }

   @Override
   protected int calcTimeRows(TimeTableModel table) {
      int rows = table.getRowCount();
      scores = new double[rows];
      benchmarkScores = new double[rows];
      if (hasVars()) {
         varScores = new ArrayList<>();
         for (int i = 0; i < varCols.size(); i++) {
            varScores.add(new double[scores.length]);
         }
      }
      for (int i = 0; i < rows; i++) {
         // Raw geo cells are converted to percent here, while dates are still read through
         // getValueAt.
         scores[i] = NumberUtil.toPercentFromGeo((Double) table.getRawValueAt(i, columnIndex));
         benchmarkScores[i] = NumberUtil.toPercentFromGeo((Double) table.getRawValueAt(i, benchmarkCol));
         startDates.add(new Date((Long) table.getValueAt(i, 0)));
         if (hasVars()) {
            int varPos = 0;
            for (Integer varCol : varCols) {
               double[] varS = varScores.get(varPos++);
               varS[i] = NumberUtil.toPercentFromGeo((Double) table.getRawValueAt(i, varCol));
               assert !Double.isNaN(varS[i]) : table.getRawValueAt(varPos, varCol)
                     + " is nan from " + startDates.get(startDates.size() - 1);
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

   /** 
    * Convert, for example, +30% (which really means 1.30 for the geo average daily rate), and
    * convert that to the yearly scale  // Geo
    */
   @GeoRange
   protected double convertToAnnualFromTotal(
         double total) {
      // A negative geo total would be a loss beyond everything invested; a fractional power of it
      // is NaN anyway. For 1.21 over two years adjustToAnnual returns 1.21^(1/2) = 1.1.
      if (total < 0) {
         return Double.NaN;
      }
      return FinanceUtil.adjustToAnnual(startRange, endRange, total);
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

   @Override
   protected boolean useTypedVars() {
      return false;
   }

   @GeoRange
   private double alpha(
         double totalReturn,
         double beta_) {
      // The period for alpha runs from the table's first to last date, so this.table must be a
      // TimeTableModel.
      TimeTableModel model = (TimeTableModel) this.table;
      // Both totals are converted from percent to geo form before they are passed on, e.g. 30
      // becomes 1.30.
      return TimeSeriesUtil.alpha(beta_, new Date(model.getFirstDate()),
            new Date(model.getLastDate()), NumberUtil.toGeoFromPercent(totalReturn),
            NumberUtil.toGeoFromPercent(benchReturn));
   }

   /** Similiar to total return, but a total return projected over a year */
   private void emitAnnualAlpha(
         EyeTable results) {
      double alpha = getAlpha();
      assert !Double.isNaN(alpha);
      List<String> alphaAnnual = //
            ListUtil.create("<b title='Annual Alpha Returns, using Daily Beta against benchmark"
                  + " and 1y treasury for risk free calculation'>Annualized Alpha</b>",
                  formatTotalAsAnnual(alpha), null);
      if (hasVars()) {
         Iterator<Double> iter = varReturns.iterator();
         for (double[] vscore : varScores) {
            assert vscore.length == benchmarkScores.length : vscore.length + " should have been "
                  + benchmarkScores.length + " for:\n" + ArrayUtil.toString(vscore);
            double vBeta = TimeSeriesUtil.beta(vscore, this.benchmarkScores);
            double vAlpha = alpha(iter.next(), vBeta);
            alphaAnnual.add(formatTotalAsAnnual(vAlpha));
         }
      }
      results.addRowWithNulls(alphaAnnual);
   }

   /** Take a total geo return for a period (ex. geomean (1.007%) raised to the 350 or 30 power) 
    * and calculate it as an annual return */
   @GeoRange
   private String formatTotalAsAnnual(
         // Must be Geo
         double total) {
      // A negative geo total is shown as a fixed loss text instead of annualizing it to NaN.
      if (total < 0) {
         return "-100% <sub>(or more) </sub>";
      }
      return emitAnnualized(NumberUtil.formatGeoAsPercent(convertToAnnualFromTotal(total)));
   }

   /** value is considered +30% for example. */
   private String returnHelper(
         double value) {
      // Percent is turned into geo form (30 to 1.30), annualized over the story's range, then
      // formatted back as a percent.
      return emitAnnualized(NumberUtil.formatGeoAsPercent(convertToAnnualFromTotal(NumberUtil
            .toGeoFromPercent(value))));
   }
}
