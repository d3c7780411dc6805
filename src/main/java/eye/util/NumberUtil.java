package eye.util;

import eye.EyeConstants;
import eye.util.charactoristic.GeoRange;
import eye.util.logging.Log;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Date;

/**
 * Convert to and from strings for common number formats.
 * domain obj <-> string
 * <p>
 * For money, uses $ and commas
 * <p>
 * For percents, uses "%" suffix
 * <p>
 * for numbers uses a decimal format. with the given number of digits
 */
public class NumberUtil {

   public static final String PERCENT_FORMAT = "#.#'%'";

   private static NumberFormat fmt;
   public static NumberFormat UNIT_FORMAT = new NumberFormat() {

      @Override
      public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
         toAppendTo.append(formatWithUnits(number));
         return toAppendTo;
      }

      @Override
      public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
         toAppendTo.append(formatWithUnits(number));
         return toAppendTo;
      }

      @Override
      public Number parse(String source, ParsePosition parsePosition) {
         Number result = parseWithUnits(source.substring(parsePosition.getIndex()));
         parsePosition.setIndex(source.length());
         return result;
      }
   };

   /**
    * Check that this number is close enough to the given expected value that we can assume they
    * are the same/
    */
   public static void checkNear(double amt, double expectation, double window) {
      if (Math.abs(amt - expectation) > window) {
         throw new IllegalStateException(
               formatDecimal(amt) + " and " + formatDecimal(expectation) + " are not within " +
                     window + " of each other");
      }
   }

   /**
    * is one number, plus or minus another?
    */
   public static boolean equal(double param, double expected) {
      final double v = param > expected
                       ? param - expected
                       : expected - param;
      return Math.abs(v) < 1.0e-5;
   }

   public static String formatAsPercent(Object val) {
      Number num;
      if (val instanceof String) {
         num = Double.parseDouble((String) val);
      }
      else {
         num = (Number) val;
      }

      if (num == null || num instanceof Double && ((Double) num).isNaN()) {
         return " ? ";
      }
      return formatDecimal(num.doubleValue(), 2) + "%";
   }

   public static String formatCash(double param) {
      NumberFormat format = NumberFormat.getCurrencyInstance();
      return format.format(param);
   }

   public static String formatDecimal(Number param) {
      if (param == null) {
         return "unknown";
      }
      return formatWithUnits(param);
   }

   public static String formatDecimal(Number param, int ndigits) {
      return fmt.format(getRounded(param, ndigits));
   }

   public static String formatDecimalAsPercent(Object val) {
      Long num = Math.round(((Number) val).doubleValue() * 100);
      return num + "%";
   }

   public static String formatFileSize(double size) {
      int index = 0;
      while (size > 1023 && index < 5) {
         size /= 1024.0;
         size = getRounded(size, 0);
         index++;
      }

      String unitType;
      switch (index) {
      case 0:
         unitType = UtilConstants.FORMAT_FILESIZE_UNIT_BYTE;
         break;
      case 1:
         unitType = UtilConstants.FORMAT_FILESIZE_UNIT_KILOBYTE;
         break;
      case 2:
         unitType = UtilConstants.FORMAT_FILESIZE_UNIT_MEGABYTE;
         break;
      case 3:
         unitType = UtilConstants.FORMAT_FILESIZE_UNIT_GIGABYTE;
         break;
      case 4:
         unitType = UtilConstants.FORMAT_FILESIZE_UNIT_TERABYTE;
         break;
      case 5:
         unitType = UtilConstants.FORMAT_FILESIZE_UNIT_PETABYTE;
         break;
      default:
         unitType = "";
      }

      return UtilConstants.getMsg(UtilConstants.FORMAT_FILESIZE,
            formatDecimal(size, 0),
            unitType);
   }

   /**
    * Converts from a number, perhaps 1.05 (keep in mind it has to be >=1) to a formatted number
    * that represents 5% growth.
    * <p>
    * A number <1 doesn't make much sense
    */
   @GeoRange
   public static String formatGeoAsPercent(double growthRate) {
      final double percent = (growthRate - 1) * 100.0;

      return formatAsPercent(percent);
   }

   public static String formatNumber(Object val) {
      if (val instanceof String) {
         val = Double.parseDouble((String) val);
      }
      return fmt.format(val);
   }

   /**
    * The number is the number of days, but the units are going to show things in days, quarters or
    * years, with precedence on the larger denominations. Too bad there isn't a known period of
    * "weeks" in the market.
    */
   public static String formatWithTradingDays(double number) {
      String s = formatWithTradingDaysHelper(number, 252.0, "y");
      if (s != null) {
         return s;
      }
      s = formatWithTradingDaysHelper(number, 63.0, "q");
      if (s != null) {
         return s;
      }
      // getting lazy here.
      if (number <= 1) {
         return "1 day";
      }
      return fmt.format(number) + " days";
   }

   /**
    * Format a number using k=1000, m=1000000, b=1000000000 (US zeros)
    */
   public static String formatWithUnits(double param) {
      int idx = 0;
      final boolean neg = param < 0;
      param = Math.abs(param);
      if (Double.isInfinite(param)) {
         throw new IllegalStateException("Infinity not an expected value");
      }

      // Suffixes start only at one million, so 999,999 prints as a plain grouped number; once past
      // it, divide by 1000 until below 1000, e.g. 2,500,000 gives 2.5 with idx 2 and the "m"
      // suffix.
      if (param >= 1.0e6) {
         // suffices
         while (param >= 1000) {
            param /= 1000;
            idx++;
         }
      }
      // Only indexes 0 to 5 exist in denominations, so anything past the quadrillions falls back
      // to a raw "* 1000^idx" text instead of indexing out of range.
      if (idx > 5) {
         String foo = decFormats[0].format(param) + "* 1000^" + idx;
         Log.warning("This seems way to big:" + foo);
         return foo;
      }

      // Larger magnitudes get fewer fraction digits: decFormats[i] keeps at most i decimals, so
      // 12.345 prints with two decimals and 0.0042 with five.
      NumberFormat df;
      double num = Math.abs(param);
      if (num >= 10000) {
         df = decFormats[0];
      }
      else if (num > 1000) {
         df = decFormats[1];
      }
      else if (num > 10) {
         df = decFormats[2];
      }
      else if (num > 1) {
         df = decFormats[3];
      }
      else if (num > .01) {
         df = decFormats[4];
      }
      else if (num > .001) {
         df = decFormats[5];
      }
      else {
         df = decFormats[6];
      }

      final String minus = neg
                           ? "-"
                           : "";

      // The sign was stripped before scaling so the suffix loop and format choice work on
      // magnitudes; it is put back here.
      return minus + df.format(param) + denominations[idx];
   }

   /**
    * Same as {@link #formatWithUnits(double)} when you have an Object, not a double.
    */
   public static String formatWithUnits(Object param) {
      // NaN yields "?" here, while infinity still reaches formatWithUnits(double) and throws.
      if (param instanceof Double && ((Double) param).isNaN()) {
         return "?";
      }
      double amt;
      if (param instanceof String) {
         amt = Double.parseDouble((String) param);
      }
      else if (param instanceof Number) {
         amt = ((Number) param).doubleValue();
      }
      else {
         throw ExceptionUtil.throwUnsupported(param);
      }

      return formatWithUnits(amt);
   }

   public static double getAnnualChange(double change, Date from, Date to) {
      long diff = to.getTime() - from.getTime();
      // Identical dates would divide by zero; one day in milliseconds is used instead, so the
      // change is scaled as if it took a day.
      if (diff == 0) {
         // this can only happen if we didn't really change.
         diff = 24 * 60 * 60 * 1000;
      }
      // 365 days in a year. ms * sec * min * hour * day
      long year = 1000L * 60 * 60 * 24 * 365;
      // Scales the change linearly to a 365-day year, e.g. 2 over 73 days gives 2 * 5 = 10.
      return change * (year / ((double) diff));
   }

   /**
    * The difference expressed as a percentage, up or down
    */
   public static double getChange(Object numFrom, Object cur) {
      final Number fromNum = (Number) numFrom;
      final Number numCur = (Number) cur;
      double oldValue = fromNum.doubleValue();
      // Ratio less 100, e.g. 50 to 55 gives 10; a zero starting value gives infinity or NaN, not
      // an exception.
      return numCur.doubleValue() / oldValue * 100 - 100;
   }

   /**
    * Get the number of digits before the decimal point.
    */
   public static int getNumberOfDigits(double price) {
      // Counts digits of the integer part: 999 gives 3, 1000 gives 4, 0.5 gives 0; zero or a
      // negative price does not give a meaningful count.
      return (int) Math.floor(Math.log10(price)) + 1;
   }

   /**
    * Only a Double counts; a finite Float, Integer or any other Number returns false.
    */
   public static boolean isFinite(Object o) {
      if (o instanceof Double) {
         return Double.isFinite(((Double) o));
      }
      return false;
   }

   /**
    * is the given number non-zero?
    */
   public static boolean isNonZero(Double bd) {
      if (isFinite(bd)) {
         return !equal(bd, 0);
      }
      return false;
   }

   public static double max(double... in) {
      // Empty input returns -Double.MAX_VALUE and NaN entries are never chosen, since every
      // comparison with NaN is false.
      double ret = -Double.MAX_VALUE;
      for (double v : in) {
         if (v > ret) {
            ret = v;
         }
      }
      return ret;
   }

   /**
    * Get the least number, duh!
    */
   public static double min(double... in) {
      // Empty input returns Double.MAX_VALUE; as in max, NaN entries are skipped.
      double raw = Double.MAX_VALUE;
      for (double v : in) {
         if (raw > v) {
            raw = v;
         }
      }
      return raw;
   }

   public static double parseCash(String param) {
      NumberFormat format = NumberFormat.getCurrencyInstance();
      try {
         Number num = format.parse(param);
         return num.doubleValue();
      }
      catch (ParseException e) {
         // Falls back to a plain decimal for text without the currency sign; if that also fails,
         // the original currency ParseException is the one wrapped.
         try {
            return Double.parseDouble(param);
         }
         catch (Throwable t2) {
            throw ExceptionUtil.wrap(e);
         }
      }
   }

   public static double parseDouble(String s) {
      assert s != null;
      s = s.replaceAll(",", "");
      return Double.parseDouble(s);
   }

   public static int parseInt(String amt) {
      amt = amt.replace(",", "");
      amt = amt.replace(" ", "");
      return Integer.parseInt(amt);
   }

   /**
    * More or less the inverse of {@link #formatWithTradingDays(double)}
    */
   public static double parseWithTradingDays(String param) {
      if (StringUtil.isEmpty(param)) {
         return 0;
      }
      try {
         // Order matters: "days" and "day" are tested before "d", and "q" before "y", so "3days"
         // matches "days" and is not cut to "3day".
         String[] params = "days, day, d, q, y".split(" *, *");
         // Multipliers line up by index with the suffixes above: 63 trading days per quarter, 252
         // per year, so "2q" becomes 126.
         double[] mults = {1., 1, 1, 63.0, 252.0};

         for (int i = 0; i < params.length; i++) {
            String suffix = params[i];
            if (param.endsWith(suffix)) {
               double val = parseDouble(param.substring(0, param.length() - suffix.length()));
               val *= mults[i];
               return val;
            }
         }
         return parseDouble(param);
      }
      catch (Throwable t) {
         throw new UserException("Could not parse " + param + " as a valid number of days", true);
      }
   }

   public static double parseWithUnits(String param) {
      // Grouping commas and a dollar sign are dropped first, so "$1,500k" parses as 1,500,000.
      param = param.replaceAll(",", "").replace("$", "");
      if (param.length() == 0) {
         throw new NumberFormatException(param + " is not a number");
      }
      char c = param.charAt(param.length() - 1);
      // Only lower-case suffixes are recognised; any other letter leaves the multiplier at 0, so a
      // value like "5x" parses as 0 and "5M" as 0.
      if (Character.isAlphabetic(c)) {
         double numberFormat = 0;
         switch (c) {
         case 'k':
            numberFormat = 1.0e3;
            break;
         case 'm':
            numberFormat = 1.0e6;
            break;
         case 't':
            numberFormat = 1.0e12;
            break;
         case 'b':
            numberFormat = 1.0e9;
            break;
         case 'q':
            numberFormat = 1.0e15;
            break;
         case 'y':
            throw new IllegalStateException(param + " is not an expected value");
         }
         param = param.substring(0, param.length() - 1);
         double amt = Double.parseDouble(param);
         amt *= numberFormat;
         // Results for m and larger are rounded to whole units so "1.3333m" becomes 1,333,300
         // without a fraction from binary scaling.
         if (numberFormat >= 1e6) {
            amt = Math.round(amt);
         }
         return amt;
      }

      return Double.parseDouble(param);
   }

   /**
    * Rounds to the given number of digits. For example 0.0020936 becomes 0.00209
    */
   public static double roundToSignificantFigures(double num, int digits) {
      if (num == 0) {
         return 0;
      }
      // Shifts by the number of integer digits, e.g. 0.0020936 with 3 digits: log10 ceil is -2, d
      // = 10^5, round(209.36) / 10^5 = 0.00209.
      final double d =
            Math.pow(10, digits - (int) Math.ceil(Math.log10(num < 0
                                                             ? -num
                                                             : num)));
      return Math.round(num * d) / d;
   }

   /**
    * Scale the font to better fit the given window size.
    *
    * @param dpi
    *       to compute against.
    * @param w
    *       window width
    * @param h
    *       window height
    */
   public static float scaleFont(float dpi, float w, float h) {
      int preferredWidth = 1280;
      int preferredHeight = 900;
      final float base = 96;
      float scale = dpi / base;
      // Below 1.2 times the 96-dpi base the scale stays 1, so ordinary displays are untouched.
      if (scale < 1.2f) {
         return 1;
      }
      // Shrinks the scale only when the window is smaller than 1280 by 900 at that scale, using
      // the tighter of the two axes.
      float delta = Math.min(w / (preferredWidth * scale), h / (preferredHeight * scale));
      if (delta < 1) {
         scale *= delta;
      }
      // Never below 1, rounded to quarter steps, e.g. 1.6 becomes 1.5 and 1.4 becomes 1.5.
      return Math.round(Math.max(scale, 1) * 4) / 4f;
   }

   public static double toDouble(Object value) {
      if (value == null) {
         throw new IllegalStateException("Cannot handle null values in to Double");
      }
      double num;
      if (value instanceof String) {
         String v = (String) value;
         num = parseDouble(v);
      }
      else if (value instanceof Number) {
         Number n = (Number) value;
         num = n.doubleValue();
      }
      else {
         throw new IllegalStateException("Cannot parse " + value + " as double");
      }
      return num;
   }

   /**
    * Takes percent from 0 to 100 and turns it into a geo range of 1.0 to 2.0
    */

   public static @GeoRange
   double toGeoFromPercent(double percent) {
      final double v = (percent / 100.0) + 1;
      return v;
   }

   public static int toInteger(Object value) {
      Number n = (Number) value;
      return (int) n.intValue();
   }

   public static long toLong(Object value) {
      if (value == null) {
         throw new IllegalStateException("Cannot convert null");
      }
      if (value instanceof Number) {
         Number n = (Number) value;
         return n.longValue();
      }
      throw ExceptionUtil.throwUnsupported(value);
   }

   /**
    * Given a number that represents the geometric growth, convert this into a percent. For example
    * 1.05 goes to 5 percent
    */
   public static double toPercentFromGeo(double geo) {
      if (Double.isNaN(geo)) {
         return 0;
      }
      final double percent = (geo - 1) * 100.0;
      assert !Double.isNaN(percent) : geo + " turns into NAN";
      return percent;
   }

   private static String formatWithTradingDaysHelper(double number, double div, String label) {
      // Only used when the number spans at least one full unit; the result keeps the label only if
      // it has at most one decimal, e.g. 378 days is "1.5y" but 300 days is "1.19" years and is
      // rejected.
      if (number >= div) {
         String num = fmt.format(number / div);
         // When there is no decimal point pos stays -1 and so passes the "< 3" test, giving whole
         // units such as "2y".
         int pos = num.indexOf(".");
         if (pos > 0) {
            pos = num.length() - pos;
         }
         if (pos < 3) {
            return num + label;
         }
      }
      return null;
   }

   private static double getRounded(Number param, int maxDigits) {
      final double roundedBase = Math.pow(10, maxDigits);
      return Math.round(param.doubleValue() * roundedBase) / (roundedBase);
   }

   private static void initFormats(int maxDigits) {
      // decFormats[i] allows at most i fraction digits; index 0 prints whole numbers with grouping
      // only.
      decFormats = new DecimalFormat[maxDigits];
      decFormats[0] = new DecimalFormat("###,###,###,###,###");
      for (int i = 1; i < maxDigits; i++) {
         String mask = "";
         for (int j = 0; j < i; j++) {
            mask += "#";
         }
         decFormats[i] = new DecimalFormat("###,###,###,###,###." + mask);
      }
   }

   static DecimalFormat[] decFormats;

   static String[] denominations = {"", "k", "m", "b", "t", "q",};

   static {
      // fmt and decFormats must be set before any formatting call; they use the default locale's
      // grouping and decimal signs.
      fmt = NumberFormat.getNumberInstance();
      initFormats(8);
   }

   /**
    * For displaying axis in charts.
    */
   public static class NiceScale {

      private double minPoint;
      private double maxPoint;
      private int    maxTicks    = 10;
      private double tickSpacing;
      private double range;
      private double niceMin;
      private double niceMax;
      private boolean niceNumbers = true;

      /**
       * @param minPoint
       *       the minimum data point on the axis
       * @param maxPoint
       *       the maximum data point on the axis
       * @param maxTicks
       *       the maximum number of tick marks you want on the axis (default=10)
       */
      public NiceScale(double minPoint, double maxPoint, int maxTicks, boolean nice) {
         this.minPoint = minPoint;
         this.maxPoint = maxPoint;
         this.niceNumbers = nice;
         this.maxTicks = maxTicks;
         calculate();
      }

      public static NiceScale calcScale(int maxTicks, double[] weights, boolean niceNumbers) {


         // create a list of unique values.
         double[] list = new double[weights.length];
         double last = Double.NaN;
         int count = 0;
         for (int i = 0; i < weights.length; i++) {
            double v = weights[i];
            if (last != v) {
               last = v;
               list[count++] = v;
            }
         }
         // list is already sorted
         weights = Arrays.copyOf(list, count);
         final int length = weights.length;
         double top = weights[length - 1];
         double bottom = weights[0];
         // With few distinct values the full range is used, with at most length + 2 ticks.
         if (length < maxTicks * 2) {
            // just enough to do fill the array
            int suggestedSize = Math.min(length + 2, maxTicks);
            return new NiceScale(bottom, top, suggestedSize, niceNumbers);
         }
         else {
            // find the value of the (n-1/n*k)*length item
            int i = length - length / maxTicks;
            int j = length / maxTicks;
            double v = weights[i];
            double v2 = weights[j];
            final double lowerVal = v2;
            // if several lower values are the same, keep looking for a meaningful value.
            while (v2 == lowerVal) {
               j++;
               v2 = weights[j];
            }
            // we'll use low, v, v2 and high
            final double maxSize = (top - bottom) / maxTicks * 2;

            if (v2 - bottom > maxSize) {
               bottom = v2;
               maxTicks--;
            }
            if (top - v > maxSize) {
               top = v;
               maxTicks--;
            }
            // The net tick count drops by one for each trimmed end after this increment, so it is
            // maxTicks + 1 when neither end is trimmed.
            maxTicks++;
            return new NiceScale(bottom, top, maxTicks, niceNumbers);
         }
      }

      /**
       * Given a range and a list of numbers, gets the closest "nice" value.
       */
      public static double getNiceTick(double low, double high) {
         // Tries powers of ten from the largest that fits high down to 10, returning the first
         // rounding of high that stays within [low, high).
         int last = ((int) Math.log10(high));

         for (int i = last; i > 0; i--) {
            double v = Math.pow(10, i);
            double possible = Math.floor(high / v) * v;
            if (possible >= low && possible < high) {
               return possible;
            }
         }
         return high;
      }

      /**
       * Returns a "nice" number approximately equal to range Rounds the number if round = true
       * Takes the ceiling if round = false.
       *
       * @param range
       *       the data range
       * @param round
       *       whether to round the result
       * @return a "nice" number to be used for the data range
       */
      public static double niceNum(double range, boolean round) {
         double niceFraction; // nice, rounded fraction
         // Splits the range into a leading fraction in [1, 10) and a power of ten, e.g. 347 gives
         // 3.47 and 10^2; a zero or negative range yields NaN or infinity.
         double exponent = Math.floor(Math.log10(range)); // exponent of range
         double fraction = range / Math.pow(10.d, exponent); // fractional part of range

         if (round) {
            if (fraction < 1.5) {
               niceFraction = 1;
            }
            else if (fraction < 3) {
               niceFraction = 2;
            }
            else if (fraction < 7) {
               niceFraction = 5;
            }
            else {
               niceFraction = 10;
            }
         }
         else {
            if (fraction <= 1) {
               niceFraction = 1;
            }
            else if (fraction <= 2) {
               niceFraction = 2;
            }
            else if (fraction <= 5) {
               niceFraction = 5;
            }
            else {
               niceFraction = 10;
            }
         }

         return niceFraction * Math.pow(10.d, exponent);
      }

      /**
       * Calculate and update values for tick spacing and nice minimum and maximum data points on the
       * axis.
       */
      public void calculate() {
         this.range = niceNum(maxPoint - minPoint, false);
         if (niceNumbers) {
            // Ticks divide the nice range into maxTicks - 1 gaps; min and max are then widened
            // outward to multiples of the spacing.
            tickSpacing = niceNum(range / (maxTicks - 1), true);
            niceMin = Math.floor(minPoint / tickSpacing) * tickSpacing;
            niceMax = Math.ceil(maxPoint / tickSpacing) * tickSpacing;
         }
         else {
            // maxTicks of 1 divides by zero here and above, giving infinite spacing.
            tickSpacing = range / (maxTicks - 1);
            niceMin = minPoint;
            niceMax = maxPoint;
         }
      }

      /**
       * Get the bucket number for plotting the given value.
       */
      public int getBucket(final double value) {
         if (value < minPoint) {
            return 0;
         }
         // Values above the range go to the last bucket, maxTicks - 1; values inside can still
         // reach that index or beyond when rounding up widens the spacing.
         if (value > maxPoint) {
            return maxTicks - 1;
         }
         double delta = (value - minPoint);
         double bucket = delta / tickSpacing;
         return (int) bucket;
      }

      public double getNiceMax() {
         return niceMax;
      }

      public double getNiceMin() {
         return niceMin;
      }

      public double getTickSpacing() {
         return tickSpacing;
      }

      public void setMaxTicks(int maxTicks) {
         this.maxTicks = maxTicks;
         calculate();
      }

      /**
       * Updating the min and max points recalcs the drawing range. The nice min/max changes
       */
      public void setMinMaxPoints(double minPoint, double maxPoint) {
         this.minPoint = minPoint;
         this.maxPoint = maxPoint;
         calculate();
      }

      @Override
      public String toString() {
         return "scale " + niceMin + " to " + niceMax + ", "
               + "step by " + tickSpacing + " max ticks:" + maxTicks;
      }
   }

   static class UtilConstants
         extends EyeConstants {

      public static final String FORMAT_FILESIZE_UNIT_BYTE = "FORMAT_BYTE";

      public static final String FORMAT_FILESIZE_UNIT_KILOBYTE = "FORMAT_KILOBYTE";

      public static final String FORMAT_FILESIZE_UNIT_MEGABYTE = "FORMAT_MEGABYTE";

      public static final String FORMAT_FILESIZE_UNIT_GIGABYTE = "FORMAT_GIGABYTE";

      public static final String FORMAT_FILESIZE_UNIT_TERABYTE = "FORMAT_TERABYTE";

      public static final String FORMAT_FILESIZE_UNIT_PETABYTE = "FORMAT_PETABYTE";

      public static final String FORMAT_FILESIZE = "FORMAT_FILESIZE_SIZE_UNIT";

   }
}
