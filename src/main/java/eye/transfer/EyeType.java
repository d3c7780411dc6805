/*
 * Enumerates column value types together with record kinds, some of which carry a display label.
 * parse maps free text to a constant, format renders cell values per type, and isList, isNumeric
 * and typeCheck classify values. Constants without a label fall back to their name in label and
 * shortLabel.
 */
package eye.transfer;

import eye.service.stock.SignalReason;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A type of a column item
 */

public enum EyeType {
    Boolean,
    Float, // never!
    Price,
    String,
    Integer,
    Long,
    Date,
    Percent,
    DateTime,
    DateOnly,
    Op,
    Prop,

    pickFilter("Stock Screener"),

    tradingModel("Trading Model"),
    watchlist("Watchlist"),
    stockPick("Trading Model"),
    macro("Formula"),
    account,
    visuals("Visuals Test"),
    StringList,
    DateList,
    watchPick("Trading Model"),
    holding("home"),
    note,
    Coded,
    course ("Course"),
    homework,
    simOrder ("Order"),
    portfolio ("Portfolio");

    /**
     * Null for constants declared without a label.
     */
    private String label;

    private EyeType () {

    }

    private EyeType (String label) {
        this.label = label;
    }

    /**Caseinsensitive**/
    public static EyeType parse(String val) {
        // Lowercases and strips spaces, then tests each constant's name and then its label in
        // declaration order, so the first hit wins. Example: "Trading Model" becomes
        // "tradingmodel" and matches tradingModel before stockPick or watchPick.
        String p = val.toLowerCase().replace(" ", "");
        for (EyeType d : values()) {
            if (p.equals(d.name().toLowerCase()))
                return d;
            else if (d.label != null)
                if (p.equals(d.label.toLowerCase().replace(" ", "")))
                    return d;
        }
        // The message shows the normalised text, not the caller's original string.
        throw new IllegalStateException(p + " should be a eye type");
    }


    public String format(Object value) {
        // Null renders as an empty string for every type.
        if (value == null)
            return "";
        switch (this) {
            case Date:
                // A Date cell may already hold a preformatted string, which is returned unchanged.
                if (value instanceof String)
                    return (String) value;
                return DateUtil.displayFormat.format(value);
            case DateTime:
                return DateUtil.displayTimeFormat.format(value);
            case DateList:
                return ArrayUtils.toString(value);
            case StringList:
                if (value instanceof String[])
                    return SignalReason.toPrettyString((String[]) value);
                return value.toString();
            case Integer:
                return ObjectUtil.format(value);
            case Long:
            case Float:
                return NumberUtil.formatWithUnits(value);
            case Percent:
                return NumberUtil.formatAsPercent(value);
            case Price:
                // The value is cast to Number and shown with three decimals; a non-number throws
                // ClassCastException.
                return NumberUtil.formatDecimal((Number) value, 3);
            case pickFilter:
            case homework:
                // These types render a fixed HTML link whatever the value.
                return "<HTML><a href=''>link</a>";
            default:
                return ObjectUtil.format(value);
        }
    }


    public boolean isList() {
        return this == EyeType.DateList || this == EyeType.StringList;
    }

    public boolean isNumeric() {
        // Long is not among the cases, so it reports false here.
        switch (this) {
            case Float:
            case Price:
            case Integer:
            case Percent:
                return true;
        }
        return false;
    }

    public String label() {
        if (label == null)
            return name();
        return label;
    }

    public String shortLabel() {
        if (label == null) return name();
        // lastIndexOf gives -1 when there is no space, and adding 1 makes the index at least 0.
        // "Stock Screener" yields "Screener" and "Watchlist" yields the whole label.
        int index = label.lastIndexOf(" ") + 1;
        if (index != -1)
            return label.substring(index);
        return label;
    }

    public boolean typeCheck(Object val) {
        // Null passes for every type. StringList needs a String array or List, the four
        // number-like cases need a Number, and all other types accept anything. The Float
        // assertion fires only with assertions enabled.
        if (val == null)
            return true;
        assert !(val instanceof Float) : val + " should never be a float";
        switch (this) {
            case StringList:
                return (val instanceof String []) || val instanceof List;
            case Integer:
            case Long:
            case Percent:
            case Float:
                return val instanceof Number;
        }
        return true;
    }
}
