package eye.service.stock;

import eye.util.StringUtil;

/**
 * Why a watchlist signals a ticker. A reason is the id of the record (screen) that blacklisted the
 * ticker, the trading model, or the code word of another rule.
 */
public class SignalReason {

    /** the watchlist's trading model gave the signal */
    public static final String tradingmodel = "tradingmodel";

    /** A label for one reason. */
    public static String getLabel(String reason) {
        // Checked before the numeric test.
        if (tradingmodel.equals(reason)) {
            return "Trading model";
        }
        // Numeric reasons are record ids.
        if (StringUtil.isNumeric(reason)) {
            return "Record " + reason;
        }
        // Any other code word gets spaced, then sentence case: the first letter upper, the rest
        // lower.
        String label = StringUtil.addSpacesToJavaNormalFormName(reason);
        return label.substring(0, 1).toUpperCase() + label.substring(1).toLowerCase();
    }

    /** The labels of the reasons, comma separated. */
    public static String toPrettyString(String[] reasons) {
        // Separators go only between labels, so an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String reason : reasons) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(getLabel(reason));
        }
        return sb.toString();
    }
}
