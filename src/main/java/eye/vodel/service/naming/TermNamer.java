package eye.vodel.service.naming;

import eye.util.StringUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

/**
 * Makes up variable names for terms. Names are legal variable names that no vodel in the
 * environment holds yet.
 */
public class TermNamer {

	private static final TermNamer instance = new TermNamer();

	public static TermNamer get() {
		return instance;
	}

	/** a new unused name: var1, var2 and so on */
	public String createName() {
		// The first name is "var" itself, then "var2", "var3".
		return unused("var");
	}

	/** gives the term a new unused name */
	public void createName(TermVodel term) {
		term.setName(createName());
	}

	/** an unused name after the term's operator, e.g. "sma" or "sma2" */
	public String genName(TermVodel term) {
		// Without an operator name, the name is made as createName does.
		if (term.op == null || term.op.getName() == null) {
			return createName();
		}
		return unused(normalize(term.op.getName()));
	}

	/**
	 * Turns text into a legal variable name: characters other than letters, digits, '_' and '%'
	 * become '_', the first letter is lower cased, and a name not starting with a letter gets
	 * "var_" in front. "My Ratio!" becomes "my_Ratio_".
	 */
	public String normalize(String name) {
		// trim runs first, so outer spaces do not become '_'.
		String result = name.trim().replaceAll("[^A-Za-z0-9_%]", "_");
		if (!result.isEmpty()) {
			result = StringUtil.lowerCaseFirstLetter(result);
		}
		// "5day" becomes "var_5day" and "%x" becomes "var_%x"; empty text gives "var_".
		if (result.isEmpty() || !Character.isLowerCase(result.charAt(0))) {
			result = "var_" + result;
		}
		return result;
	}

	/** the base itself if unused, otherwise the base with the first free number */
	private String unused(String base) {
		// The bare base comes first; numbering then starts at 2: sma, sma2, sma3.
		if (Env.get(base) == null) {
			return base;
		}
		int i = 2;
		// Skips names held by any vodel, not only names made here.
		while (Env.get(base + i) != null) {
			i++;
		}
		return base + i;
	}

}
