/*
 * Represents a look-back period in days together with its display label. DayFormatter turns user
 * text, numbers or existing codes into DaysCode, using NumberUtil's trading-day parsing. Each code
 * stores the raw double it sends to the server and a label formatted once at construction.
 */
package eye.vodel.term;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DaysCode implements ValueFormatter.CodedValue{

	private final double value;
	private final String label;
	public static class DayFormatter implements ValueFormatter<DaysCode> {
		/**
		 * Digits, optional spaces, then letters from q, d, a, y and s; "3q" and "10 days" match,
		 * "q3" does not.
		 */
		private static Pattern formatPattern = Pattern.compile("[0-9]+[ ]*[qdaysy]*");

		@Override
		public void addSuggestions(List suggestions, String filter) {
			if(StringUtil.isEmpty(filter)){
				// Suggestions are offered only for an empty filter.
				suggestions.addAll(ListUtil.create("1q","2q","3q","1y" , "2y"));	
			}
		}
		@Override
		public DaysCode get(Object s) {
			// Accepts a DaysCode, a String in the accepted format or any Number, as handles does.
			if(s instanceof DaysCode){
				return (DaysCode)s;
			}
			if(s instanceof String){
				return new DaysCode(NumberUtil.parseWithTradingDays((String)s));
			}
			// Any other object is cast to Number, so a non-number throws ClassCastException.
			return new DaysCode(((Number)s).doubleValue());
		}

		@Override
		public boolean handles(Object value) {
			if(value instanceof String){
				formatPattern = Pattern.compile("[0-9]+[ ]*[qdaysy]*");
				Matcher m = formatPattern.matcher((String)value);
				// matches() needs the whole string to fit, so "3q " with a trailing space is
				// rejected.
				return m.matches();
			}
			return value instanceof Number || value instanceof DaysCode;
		}

		@Override
		public List<DaysCode> parse(String userInput) {
			double val = NumberUtil.parseWithTradingDays(userInput);
			return ListUtil.create(new DaysCode(val));
		}
		@Override
		public String toString(){
			return DayFormatter.class.getSimpleName();
		}
	}
	public DaysCode( double daysBack) {
		this.value = daysBack;
		this.label = NumberUtil.formatWithTradingDays(daysBack);
	}
	@Override
	public String getDescription() {
		// replace changes every occurrence, so a label "5 days" becomes "5 trading days";
		// otherwise "1q" becomes "1 quarter(s) ".
		if(label.contains("day")){
			return label.replace("day", "trading day");
		} else {
			return label.replace("y", " years(s)").replace("q", " quarter(s) ");
		}
	}
	@Override
	public String getLabel() {
		return label;
	}
	@Override
	public Object getServerValue() {
		// The server gets the raw day count, not the label.
		return value;
	}
	@Override
	public String toString(){
		return "day[" + value + "]";
	}
}
