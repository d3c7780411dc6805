package eye.transfer;

import eye.util.Modelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/**
 * Writes a table as the tab-separated text TsvLoader reads back: a header line of column names,
 * then one line per row, each cell written the way TsvLoader parses its column type.
 */
public class TsvExportVisitor {

	/** the format TsvLoader tries first */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * dateFormat is a SimpleDateFormat, which is not thread safe, so one visitor must not run on
	 * several threads at once.
	 */
	public String runToString(EyeTable table) {
		StringBuilder out = new StringBuilder();
		// The header line is written even for a table without rows.
		out.append(String.join("\t", table.getColumnNames())).append('\n');
		int columnCount = table.getColumnCount();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Every row writes exactly columnCount cells, so each line stays aligned with the
			// header.
			for (int col = 0; col < columnCount; col++) {
				if (col > 0) {
					out.append('\t');
				}
				out.append(format(table, table.getValueAt(row, col), table.getType(col)));
			}
			out.append('\n');
		}
		return out.toString();
	}

	private String format(EyeTable table, Object value, EyeType type) {
		if (value == null) {
			return table.exportNullToken;
		}
		if (value instanceof Boolean) {
			// Booleans are checked before the column type, so they use the table's tokens in any
			// column.
			return (Boolean) value ? table.exportTrueToken : table.exportFalseToken;
		}
		switch (type) {
		case Date:
		case DateOnly:
			// a Date column holds epoch milliseconds, a DateOnly column a Date; both may hold text
			if (value instanceof String) {
				return (String) value;
			}
			return dateFormat.format(value);
		case DateTime:
			// A Date or a Number only; for example, a Date at 1000 ms after the epoch writes
			// "1000".
			return Long.toString(value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue());
		case StringList:
		case DateList:
			// list cells are joined with "##"
			StringBuilder items = new StringBuilder();
			// Both arrays and collections are accepted; an empty one writes an empty cell.
			for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
				if (items.length() > 0) {
					items.append("##");
				}
				// DateList items go through the date format, while other list items are written as
				// their text.
				items.append(type == EyeType.DateList ? dateFormat.format(item) : item);
			}
			return items.toString();
		case Float:
		case Percent:
		case Price:
			if (value instanceof Double && ((Double) value).isNaN()) {
				// NaN is written as "nan" rather than Java's "NaN".
				return "nan";
			}
			return value.toString();
		default:
			if (value instanceof Modelable) {
				// Model objects are written as their id.
				return String.valueOf(((Modelable) value).getId());
			}
			if (value instanceof String) {
				return cell((String) value);
			}
			return value.toString();
		}
	}

	/**
	 * A text cell as TsvLoader reads it back whole. TsvLoader has no escape for a tab or a line
	 * break, so each becomes a space; the one escape it undoes, a quoted cell with doubled quotes,
	 * keeps the quotes of text that is itself quoted.
	 */
	private static String cell(String text) {
		// "\r\n" is replaced first, so a Windows line break becomes one space rather than two.
		text = text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
		// Example: "a" together with its quotes (three characters) becomes """a""", while a bare
		// "" of two characters is left as it is.
		if (text.length() > 2 && text.startsWith("\"") && text.endsWith("\"")) {
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}
}
