/*
 * Static helpers that move return series between percent, growth-factor and fractional-return
 * forms, and compute risk figures on them with Commons Math: beta against a benchmark, a 5% tail
 * cutoff with its mean tail loss, alpha over a date span, and standard deviation.
 */
package eye.service.stock.report;

import eye.util.charactoristic.GeoRange;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class TimeSeriesUtil {

   /**
    * Percent to growth factor: each value is divided by 100, then 1 is added, so 5 becomes 1.05
    * and -20 becomes 0.8.
    */
   public static double[] adjustPercentToGeo(double[] a) {
      ArrayRealVector vector = new ArrayRealVector(a);
      vector.mapDivideToSelf(100);
      vector.mapAddToSelf(1);
      return vector.getDataRef();
   }

   /**
    * Sample covariance of the two series over the sample variance of the second.
    */
   @PercentRange
   public static double beta(double[] tempCol, double[] tempB) {
      // With fewer than two observations, covariance is undefined, so NaN is returned.
      if (tempCol.length < 2)
         return Double.NaN;

      double cov = new Covariance().covariance(tempCol, tempB);
      assert !Double.isNaN(cov);
      // A constant benchmark has zero covariance as well as zero variance, so this early return
      // gives 0 instead of 0/0; for example, cov 0.002 and variance 0.001 give beta 2.
      if (cov == 0)
         return 0.0;

      double mkt_var = new Variance().evaluate(tempB);
      assert !Double.isNaN(mkt_var);
      return cov / mkt_var;
   }

   /**
    * Returns the 5th percentile of the series and the mean of all values at or below it. The mean
    * is reported as a positive loss, and as 0 when it is not negative.
    */
   public static double[] cvar(double[] p) {
      assert p != null;
      
      Percentile perc = new Percentile();
      // Percentile takes quantiles on a 0–100 scale, so 5 here means the 5th percentile.
      perc.setQuantile(5);
      double cvar = perc.evaluate(p);
      ArrayList<Double>l = new ArrayList<Double>();
      for (double curp : p)
         if (curp <= cvar)
            l.add(curp);

      double[] a = ArrayUtil.toDoubleArray(l);
      double actualVar = new Mean().evaluate(a);
      double cvarLoss = Math.min(cvar,0)*-1;
      // The tail mean is turned into a positive loss, for example -12.5 becomes 12.5. A positive
      // mean becomes 0.
      actualVar = Math.min(actualVar, 0)*-1;      
      return new double[]{cvar,actualVar};
   }

   public static double[] divideBy100(double[] geo) {
      ArrayRealVector vector = new ArrayRealVector(geo);
      vector.mapDivideToSelf(100);
      return vector.getDataRef();
   }

   /**
    * Growth factor to fractional return: 1.05 becomes 0.05.
    */
   public static double[] geoToReturn(double[] geo) {
      ArrayRealVector vector = new ArrayRealVector(geo);
      vector.mapSubtractToSelf(1);
      return vector.getDataRef();
   }

   /**
    * Excess return over the risk-free rate, less beta times the benchmark's excess, plus 1 to keep
    * it in growth-factor form. For example, return 0.10, rf 0.02, bench 0.08 and beta 1.5 give
    * 0.10-0.02-0.09+1 = 0.99.
    */
   @GeoRange
   protected static double alpha(double beta, Date start, Date end, double returnRate,
         double benchReturn) {
      double rf = FinanceUtil.calcInterest(start, end);
      double alpha = (returnRate - rf - (benchReturn - rf) * beta) + 1;

      if (Log.isConfig("data.analysis"))
         Log.config(
               "\nReturn :" + returnRate + "\nRisk Free Return: " + rf + "\n bench Return: "
                     + benchReturn + "\n beta: " + beta + "\n alpha:" + alpha, "data.analysis");

      return alpha;
   }

   protected static double std(double[] scores) {
      return new StandardDeviation().evaluate(scores);
   }

}
