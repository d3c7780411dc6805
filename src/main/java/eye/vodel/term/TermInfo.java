/*
 * Holds shared jregex patterns that recognize term text forms: variable names, including plot and
 * assert admin names, property names, numbers with k/m/b suffixes, percentages, basis points,
 * booleans and slash-separated dates. The static initializer builds them once through init, which
 * can be called again to rebuild them. varContent must be assigned before getAdminPrefix is used,
 * because var is built from it.
 */
package eye.vodel.term;

import jregex.Pattern;

public class TermInfo  {

	public static final int MAX_AUTO_SUGGEST = 100;

	public static Pattern numberPart;

	public static Pattern var;

	public static Pattern varRef;

	public static Pattern varBody;

	public static Pattern prop;
	
	public static Pattern number;

	public static Pattern bool;

	public static Pattern date;

	public static Pattern percent;

	public static Pattern basePoints;

	private static String varContent;
	static {
		init();
	}

	/**
	 * Regex group matching the given prefix, a dash and a variable body.
	 */
	public static String getAdminPrefix(String crud) {
		// For example, getAdminPrefix("plot") gives "(plot-" followed by the variable body class
		// and ")".
		return "(" + crud + "-" + varContent + ")";
	}
	public static void init() {

		// Assigned first because getAdminPrefix and varBody read it.
		varContent = "[A-Za-z0-9_%]*";
		var = new Pattern("([a-z]" + varContent + ")" + "|"
				+ getAdminPrefix("plot") + "|" + getAdminPrefix("assert")
				+ "|" + getAdminPrefix("plot-[a-z0-9]"));
		varBody = new Pattern(varContent);
		// Accepts forms such as "-1,200.5k", with an optional leading minus and one suffix letter.
		number = new Pattern("[-]?([.]|[0-9]|[,])+[kmb]?");
		percent = new Pattern("[0-9,]+[%]");
		basePoints = new Pattern("[0-9,]+bp");
		numberPart = new Pattern("(-|[,]|[0-9]|[.])*");
		prop = new Pattern("(([A-Z]*)[:]|(B[1-9])[:])?[A-Z]+[A-Za-z0-9.a_]*");
		bool = new Pattern("(true)|(false)");
		date = new Pattern("[0-9]{1,2}[/][0-9]{1,2}[/][0-9]{1,4}");
	}

	/**
	 * Whether the name denotes a detail vodel.
	 */
	public static boolean isDetail(String name) {
		// Matches on name prefixes only.
		return name.startsWith("detail_")
				|| name.startsWith("plot_detail_")
				|| name.startsWith("plot-red")
				|| name.startsWith("plot-green_");
	}

}
