package eye.service.stock.report;

import eye.service.ServiceUtil;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.UserException;
import eye.util.charactoristic.GeoRange;
import eye.util.collection.ArrayUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.GeometricMean;

/** There are many ways as implying a number as an yearly  */
public class FinanceUtil {

   private static final boolean TREASURY_DEBUG = false;

   private static double monthPow = 1.0 / 12.0;

   private static double dayPow = 1.0 / 355.0;

   private static double tradePow = 1.0 / 252.0;

   static EyeTable usTreasury;

   @GeoRange
   public static double adjustToAnnual(
         // Must be Geo
         Date start,
         Date end,
         double value) {
      // Geo values are growth factors near 1; a large value suggests a percent was passed.
      assert value < 30 : "Probably NOT a geo value";
      // Example: factor 1.21 over 2 years gives 1.21^(1/2) = 1.1 per year.
      return Math.pow(value, 1.0 / DateUtil.numYears(start, end));
   }

   public static double annualToDailyRate(
         double annualRate) {
      return convertFromAnnual(annualRate, dayPow);
   }

   public static double annualToMonthRate(
         double annualRate) {
      return convertFromAnnual(annualRate, monthPow);
   }

   public static double annualToTradingDayRate(
         double annualRate) {
      return convertFromAnnual(annualRate, tradePow);
   }

   /**
    * Geometric average of the monthly treasury rate, walking back from end until a date before start.
    */
   @GeoRange
   public static double calcAvgRiskFreeRateMonthly(
         Date start,
         Date end) {
      EyeTable treasury = ensureTreasury();
      // The table is in descending date order, so moving forward walks back in time.
      int current = treasury.findDateDecendingOrder(end, 0);
      double result = 0, total = 1;
      while (true) {
         double value = treasury.getDoubleAt(current, 2);
         Date cand = DateUtil.toDate(treasury.get(current, 0));
         if (cand.before(start)) {
            break;
         }
         total *= value;
         result++;
         current++;
      }
      // If the end row is already before start, result is 0 and the exponent is infinite.
      double val = Math.pow(total, 1 / result);
      return val;
   }

   /** Takes all the values and combines them into their geometric mean */
   public static double calcGeoAverage(
         List<Double> returns) {
      double[] dailyReturns = ArrayUtil.toDoubleArray(returns);
      return new GeometricMean().evaluate(dailyReturns);
   }

   /** think compound interest: if you posit $2.00 to start, and get 1% return every week,
    * this says how much we would have after the period was over
    */
   @GeoRange
   public static double calcInterest(
         Date start,
         Date end) {
      EyeTable treasury = ensureTreasury();
      int current = treasury.findDateDecendingOrder(end, 0);
      double result = 1;
      // Multiplies each row's daily factor from end back to start, stopping at the first date
      // before start.
      for (int i = current; i < treasury.getRowCount(); i++) {
         if (treasury.getDate(i, 0).before(start)) {
            break;
         }
         result *= treasury.getDoubleAt(i, 1);
      }
      assert result >= 0;
      return result;
   }

   @GeoRange
   public static double convertGeoToPercent(
         double inGeo) {
      return (inGeo - 1) * 100.0;
   }

   public static double dailyToAnnualRate(
         double res) {
      return convertToAnnual(res, 355);
   }

   /** fetches the treasury table from the server on the first call, then reuses it */
   public static EyeTable ensureTreasury() {
      // The table is built once and cached statically for every later caller, without
      // synchronization.
      if (usTreasury == null) {
         EyeMap args = new EyeMap<>();
         args.put("key", "Qd_USTREASURY.YIELD.3");
         if (!ServiceUtil.hasEnv()) {
            throw new UserException("You must have a valid server env to get treasury date . "
                  + "Otherwise call FinanceUtilClass.extractTreasury before you begin to get a out-of-date answer",
                  false);
         }
         EyeTable table = //
               (EyeTable) HttpConnectionService.get().get("CustomPropControl/retrieve", args).require("table");
         usTreasury = new EyeTable();
         usTreasury.setName("daily-rate");
         usTreasury.addColumnNames("date", "daily", "monthly");
         usTreasury.addColumnTypes(EyeType.Date, EyeType.Float, EyeType.Float);
         for (int i = 0; i < table.size(); i++) {
            Date date = //
                  table.getDate(i, 0 /*Date*/);
            double res = table.getDoubleAt(i, 4 /*1 year*/);
            res = annualToTradingDayRate(res);
            double month = annualToMonthRate(table.getDoubleAt(i, 4 /*1 year*/));
            // Percent rates are stored as factors; for example 0.02% per day becomes 1.0002.
            usTreasury.addRow(date, res / 100 + 1, month / 100 + 1);
         }
      }
      return usTreasury;
   }

   public static double monthlyToAnnualRate(
         double res) {
      return convertToAnnual(res, 12);
   }

   @SuppressWarnings("cast")
   public static double[] removeZerosIfMoreThenHalf(
         @SuppressWarnings("cast") double[] values) {
      int to = 0;
      //Collect the non zero values without touching the input
      double[] nonZero = new double[values.length];
      for (int i = 0; i < values.length; i++) {
         if (values[i] != 0) {
            nonZero[to++] = values[i];
         }
      }
      // Zeros are dropped only when non-zero values are fewer than half; otherwise the original
      // array is returned.
      if (to * 2 < values.length) {
         double[] cand = new double[to];
         System.arraycopy(nonZero, 0, cand, 0, to);
         values = cand;
      }
      return values;
   }

   private static double convertFromAnnual(
         double res,
         double power) {
      // Example: 12% annual with power 1/12 gives (1.12^(1/12) - 1) * 100, about 0.949% per month.
      double a = Math.pow(1 + res / 100, power) - 1;
      return a * 100;
   }

   /** takes each days interest, and finds total for year. useful to let you know the value for 
    * each trading day vs 'we had 256 trading days  and 109 non trading days'
    */
   private static double convertToAnnual(
         double res,
         double dayRate) {
      // Compounds a per-period percent: 1% monthly over 12 gives (1.01^12 - 1) * 100, about
      // 12.68%.
      return (Math.pow(1 + res / 100, dayRate) - 1) * 100.0;
   }
}
