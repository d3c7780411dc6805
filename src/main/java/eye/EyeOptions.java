package eye;

/**
 * Mutable global switches read at run time.
 */
public class EyeOptions {
	public static boolean LOG_OUT_ON_ERROR=false;
	/** Some prefer the view the date as simply X days from now */
	public static boolean USE_DAYS_FORMATTER=true;
}
