package eye.prop;

/**
 * A number from a published economic series, named "Fred_SERIES", e.g. "Fred_GDP". It is the same
 * for every ticker. Users may paste the series' permalink, https://fred.stlouisfed.org/series/GDP,
 * or an archive link such as https://alfred.stlouisfed.org/series?seid=GDP.
 */
public class FredProp extends Prop {

	public static final String PREFIX = "Fred_";

	/** the series id, e.g. GDP */
	public final String series;

	public FredProp(String name) {
		super(name, OpType.numOp);
		// name must start with PREFIX; for example "Fred_GDP" gives the series GDP.
		series = name.substring(PREFIX.length());
		setLabel(series);
		setDescription("The published economic series " + series);
		global = true;
	}

	/** the registered prop for the permalink, or null when the link names no series */
	public static Prop getFromPermalink(String permalink) {
		String series = null;
		// An archive link's "seid=" is used before a "/series/" path.
		int seid = permalink.indexOf("seid=");
		if (seid != -1) {
			series = permalink.substring(seid + "seid=".length());
		} else {
			int start = permalink.indexOf("/series/");
			if (start != -1) {
				series = permalink.substring(start + "/series/".length());
			}
		}
		if (series == null) {
			return null;
		}
		// The series is cut at the first /, ?, & or # and upper-cased: ".../series/gdp?x=1" gives
		// GDP.
		series = series.split("[/?&#]")[0].toUpperCase();
		if (!series.matches("[A-Z0-9_]+")) {
			return null;
		}
		// Only a registered prop is returned; any other series gives null.
		return PropLookupService.get().getProp(PREFIX + series);
	}
}
