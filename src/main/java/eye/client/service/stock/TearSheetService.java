package eye.client.service.stock;

import eye.page.stock.EyeRef;
import eye.util.ObjectUtil;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a tear sheet for one security. A tear sheet is a formula whose description is an HTML
 * template naming detail variables (detail_x, plot_detail_x ...); each name is replaced by the
 * value the security has in the result row.
 */
public class TearSheetService {

	/** detail variable names, as TermInfo.isDetail knows them */
	private static final Pattern DETAIL = Pattern.compile("(plot_detail_|detail_|plot-red|plot-green_)[A-Za-z0-9_%]*");

	/**
	 * Appends the prefix and the filled template to out. A variable the row has no value for is
	 * shown as "missing" followed by its label, and a tear sheet without a template as "missing
	 * tear sheet".
	 */
	public static void emitTearSheet(Map<String, Object> row, StringBuilder out, EyeRef tearSheet, String prefix) {
		out.append(prefix);
		// The prefix is appended even when the tear sheet is missing.
		if (tearSheet == null || tearSheet.recordDescription == null) {
			out.append("missing tear sheet");
			return;
		}
		String html = tearSheet.recordDescription;
		if (row != null) {
			List<Map.Entry<String, Object>> vars = new ArrayList<Map.Entry<String, Object>>();
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				// Only detail columns are substituted; other names in the template stay as
				// written.
				if (TermInfo.isDetail(entry.getKey())) {
					vars.add(entry);
				}
			}
			// longest names first, so a name is never replaced inside a longer one
			Collections.sort(vars, new Comparator<Map.Entry<String, Object>>() {
				@Override
				public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
					return Integer.compare(o2.getKey().length(), o1.getKey().length());
				}
			});
			for (Map.Entry<String, Object> var : vars) {
				// The lookarounds stop a name from matching inside a longer one, e.g. detail_pe
				// inside detail_pe_5y. quoteReplacement keeps any $ and \ in a value literal.
				html = html.replaceAll("(?<![A-Za-z0-9_%])" + Pattern.quote(var.getKey()) + "(?![A-Za-z0-9_%])",
						Matcher.quoteReplacement(ObjectUtil.format(var.getValue())));
			}
		}
		// Any detail name still left had no value in the row, or no row was given, and is shown as
		// missing with its label.
		Matcher left = DETAIL.matcher(html);
		StringBuffer filled = new StringBuffer();
		while (left.find()) {
			left.appendReplacement(filled, Matcher.quoteReplacement("missing " + TermVodel.getLabel(left.group())));
		}
		left.appendTail(filled);
		out.append(filled);
	}

}
