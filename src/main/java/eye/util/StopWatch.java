package eye.util;

import eye.util.logging.Log;

/**
 * Logs how long the steps of some work take. Each report gives the time since the last mark and
 * since the start; the watch starts when it is made and again on start() or reset().
 */
public class StopWatch {

	/** the log category of the reports */
	private static final String CAT = "timer";

	private final String name;
	/** reports go to the log at INFO when set, otherwise at CONFIG */
	private final boolean loud;
	private long start;
	private long mark;
	/** steps that take less than this many milliseconds are not reported */
	private long reportThreshold;

	public StopWatch(String name) {
		this(name, true);
	}

	/** owner is the name, or the object whose class names the watch */
	public StopWatch(Object owner, boolean loud) {
		// Any owner that is not a String is named by its class's simple name, which is empty for
		// an anonymous class.
		this.name = owner instanceof String ? (String) owner : owner.getClass().getSimpleName();
		this.loud = loud;
		start();
	}

	private StopWatch(StopWatch other) {
		this.name = other.name;
		this.loud = other.loud;
		// The copy keeps start and mark, so its first report carries on the same times.
		this.start = other.start;
		this.mark = other.mark;
		this.reportThreshold = other.reportThreshold;
	}

	/** a watch with the same name, start and mark, which then runs on its own */
	public StopWatch copy() {
		return new StopWatch(this);
	}

	/** begins a new lap: later reports measure from now */
	public void mark() {
		mark = System.nanoTime();
	}

	/** reports the time of the step, then begins a new lap */
	public void report(String step) {
		report(step, true);
	}

	/** reports the time of the step; begins a new lap when markAfter is set */
	public void report(String step, boolean markAfter) {
		long now = System.nanoTime();
		// Whole milliseconds, truncated: a 1.9 ms step reports as 1 ms and falls below a threshold
		// of 2.
		long lap = millis(now - mark);
		// The threshold starts at 0, so every step is reported until one is set.
		if (lap >= reportThreshold) {
			log(step + " " + lap + " ms (" + millis(now - start) + " ms in all)");
		}
		if (markAfter) {
			// The mark takes the same instant that was measured, so no time falls between laps.
			mark = now;
		}
	}

	/** reports the time since startNanos, a System.nanoTime() value */
	public void report(String step, long startNanos) {
		// Leaves the mark where it is.
		long took = millis(System.nanoTime() - startNanos);
		if (took >= reportThreshold) {
			log(step + " " + took + " ms");
		}
	}

	/** the same as start() */
	public void reset() {
		start();
	}

	/** steps shorter than this many milliseconds are not reported */
	public void setReportThreshold(long millis) {
		reportThreshold = millis;
	}

	/** restarts the watch from now */
	public void start() {
		start = System.nanoTime();
		mark = start;
	}

	private static long millis(long nanos) {
		// For example, 2,500,000 ns gives 2 ms.
		return nanos / 1000000;
	}

	private void log(String message) {
		String line = name + ": " + message;
		if (loud) {
			Log.info(line, CAT);
		} else {
			Log.config(line, CAT);
		}
	}
}
