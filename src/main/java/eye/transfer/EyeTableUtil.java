/*
 * Static checks over EyeTable contents: deriving a label from a column name, requiring that a
 * column holds some usable value, and reading the single number of a one-row summary table.
 * Failures are thrown as exceptions whose message embeds a pretty-printed table or row.
 */
package eye.transfer;

import eye.util.StringUtil;
import eye.util.ValidationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("static-access")
public class EyeTableUtil {

    /**
     * Matches "plot" optionally followed by a hyphen and lowercase letters, such as "plot-log";
     * matching is case-sensitive.
     */
    private static Pattern plotMod = Pattern.compile("plot([-][a-z]+)?");

    public static String getNameAsLabel(String col) {
        Matcher m = plotMod.matcher(col);
        // Every match is removed before StringUtil inserts spaces into the remaining name.
        return StringUtil.addSepToJavaNormalFormName(m.replaceAll(""), " ");
    }

    public static void validateColumnHasValue(EyeTable table, int col) {
        // A number counts only if it is finite and nonzero, and any other non-null object counts.
        // A table with no rows therefore fails.
        boolean good = false;
        for (int i = 0; i < table.getRowCount(); i++) {
            Object at = table.get(i, col);
            if (at instanceof Number) {
                double d = ((Number) at).doubleValue();
                if (Double.isFinite(d) && d != 0) {
                    good = true;
                    break;
                }
            } else if (at != null) {
                good = true;
                break;
            }
        }
        if (!good) {
            throw new ValidationException(table.toPrettyStringRow(0, true) + " column " + table.getColumnNames().get(col) +
                    " Must have a non zero value");
        }
    }

    public static class Summary {
        public static double require(EyeTable table, String str) {
            // Exactly one row is required, and the named cell must hold a Number; anything else
            // throws IllegalStateException.
            if (table.getRowCount() != 1)
                throw new IllegalStateException(table.toPrettyString() + " should have exactly one row");
            Object at = table.getValueAt(0, str);
            if (at instanceof Number)
                return ((Number) at).doubleValue();
            throw new IllegalStateException(table.toPrettyStringRow(0, true) +
                    " must contain a number with value" + str );
        }

    }


}
