package eye.util;

import eye.util.logging.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MemoryUtil {

	private static final long MB = 1024 * 1024;

	/** logs the memory report every interval, from a background thread */
	public static void addMemoryMonitor(long intervalMillis) {
		// A daemon timer, so it never keeps the JVM from exiting. Each call starts one more
		// thread.
		Timer timer = new Timer("memory monitor", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.info(memoryReport(", "), Log.Cat.MEMORY);
			}
		}, intervalMillis, intervalMillis);
	}

	/** the heap in use, free, allocated and at most, in MB, separated by separator */
	public static String memoryReport(String separator) {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Used is allocated minus free, and max is the most the heap may grow to. Integer division
		// truncates, e.g. 1.9 MB shows as 1 MB.
		return "used: " + (total - free) / MB + " MB" + separator + "free: " + free / MB + " MB" + separator
				+ "allocated: " + total / MB + " MB" + separator + "max: " + runtime.maxMemory() / MB + " MB";
	}
}
