package eye.prop;

/**
 * A number from a published data set, named "Qd_DATABASE.DATASET.COLUMN", e.g.
 * "Qd_USTREASURY.YIELD.3" for column 3 of the USTREASURY/YIELD set. It is the same for every
 * ticker. Users may paste the set's permalink, https://www.quandl.com/data/DATABASE/DATASET-Title,
 * with an optional column_index parameter; the first value column is the default.
 */
public class QdProp extends Prop {

	public static final String PREFIX = "Qd_";

	/** the data set's code, DATABASE/DATASET */
	public final String code;

	public final int column;

	public QdProp(String name) {
		super(name, OpType.numOp);
		// The prefix is cut off before splitting on dots, so "Qd_USTREASURY.YIELD.3" gives
		// USTREASURY, YIELD and 3.
		String[] parts = name.substring(PREFIX.length()).split("[.]");
		if (parts.length < 2) {
			throw new IllegalArgumentException(name + " should look like " + PREFIX + "DATABASE.DATASET.COLUMN");
		}
		code = parts[0] + "/" + parts[1];
		// With no column the first value column is used; a column that is not a number throws
		// NumberFormatException.
		column = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
		setLabel(parts[0] + " " + parts[1] + " " + column);
		setDescription("Column " + column + " of the published data set " + code);
		// The value is the same for every ticker, so it is global.
		global = true;
	}

	/** the prop name for a data-set permalink, or null when the link names no data set */
	public static String toName(String permalink) {
		int start = permalink.indexOf("/data/");
		if (start == -1) {
			return null;
		}
		String path = permalink.substring(start + "/data/".length());
		int end = path.indexOf('?');
		// Everything after '?' is the query, and the path keeps only what comes before it.
		String query = end == -1 ? "" : path.substring(end + 1);
		if (end != -1) {
			path = path.substring(0, end);
		}
		String[] parts = path.split("/");
		if (parts.length < 2) {
			return null;
		}
		// the data set code ends where the title starts: "YIELD-Treasury-Yield-Curve-Rates"
		String database = parts[0].toUpperCase();
		String dataset = parts[1].split("-")[0].toUpperCase();
		// Only letters, digits and underscores may pass, so no dot can reach the name and upset
		// the constructor's split.
		if (!database.matches("[A-Z0-9_]+") || !dataset.matches("[A-Z0-9_]+")) {
			return null;
		}
		int column = 1;
		for (String param : query.split("&")) {
			// Non-numeric indexes are ignored, and the last valid one wins: "column_index=3" gives
			// "Qd_USTREASURY.YIELD.3".
			if (param.startsWith("column_index=") && param.substring("column_index=".length()).matches("[0-9]+")) {
				column = Integer.parseInt(param.substring("column_index=".length()));
			}
		}
		return PREFIX + database + "." + dataset + "." + column;
	}
}
