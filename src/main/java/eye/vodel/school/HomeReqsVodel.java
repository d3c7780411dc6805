package eye.vodel.school;

import eye.util.NumberUtil;
import eye.vodel.Vodel;
import eye.vodel.common.DoubleVodel;

/**
 * The performance a homework's backtest must reach, as set by the professor. A requirement left
 * empty is not checked.
 */
public class HomeReqsVodel extends Vodel {

	/**
	 * One limit on a figure of the backtest.
	 */
	public static class Requirement extends DoubleVodel {

		/** true if the figure must be at least the limit, false if at most */
		public final boolean atLeast;

		public Requirement(String name, String label, boolean atLeast) {
			super(name, label);
			this.atLeast = atLeast;
		}

		/**
		 * Checks the figure against the limit and writes the outcome into the report; an unset
		 * limit is not a criterion. A figure that is not a number fails.
		 */
		public void report(double actual, HomeworkReport report) {
			Double limit = getValue();
			if (limit == null) {
				return;
			}
			// Counted before the check, so numCriteria minus failed is the number passed.
			report.numCriteria++;
			// A NaN figure compares false either way, so it fails both kinds of limit. The limit
			// itself passes: at least 1.5 accepts 1.5.
			boolean passed = atLeast ? actual >= limit : actual <= limit;
			String line = getLabel() + ": " + NumberUtil.formatDecimal(actual) + " (required "
					+ (atLeast ? "at least " : "at most ") + NumberUtil.formatDecimal(limit) + ")";
			if (passed) {
				report.emitLine(line);
			} else {
				// failed only grows here; a report holds the count of all requirements checked
				// into it.
				report.failed++;
				report.emitFailed(line);
			}
		}
	}

	/**
	 * The grading of one backtest, written as html.
	 */
	public static class HomeworkReport {

		public int numCriteria;

		public int failed;

		/**
		 * The body only: each line ends in <br>, and toString wraps it fresh on every call.
		 */
		public final StringBuilder accum = new StringBuilder();

		public void append(String html) {
			accum.append(html);
		}

		public void emitFailed(String line) {
			emitLine("<font color=red>" + line + "</font>");
		}

		public void emitLine(String line) {
			accum.append(line).append("<br>");
		}

		@Override
		public String toString() {
			return "<HTML><body>" + accum + "</body></HTML>";
		}
	}

	/** average monthly return, in percent */
	public final Requirement minScore;

	/** standard deviation of the monthly returns, in percent */
	public final Requirement std;

	/** average return of the worst 5% of months, in percent */
	public final Requirement maxCvar;

	/**
	 * Beta must be at most the limit.
	 */
	public final Requirement beta;

	/** largest loss from a peak, in percent */
	public final Requirement drawdown;

	public HomeReqsVodel() {
		setName("home-reqs");
		setType("HomeReq");
		setLabel("Performance Requirements");
		minScore = add(new Requirement("home-reqs-min-score", "Average monthly return (%)", true));
		std = add(new Requirement("home-reqs-std", "Standard deviation of monthly returns (%)", false));
		// At least, since this average is usually a loss: -3 passes a limit of -5, and -7 fails
		// it.
		maxCvar = add(new Requirement("home-reqs-max-cvar", "Average of the worst 5% of months (%)", true));
		beta = add(new Requirement("home-reqs-beta", "Beta", false));
		drawdown = add(new Requirement("home-reqs-drawdown", "Maximum drawdown (%)", false));
	}

	/** students see the requirements but cannot change them */
	public void configureForStudent() {
		setReadOnly(true);
	}

}
