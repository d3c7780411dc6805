package eye.prop;

import eye.util.charactoristic.Filter;

/**
 * Reads what the user typed to look up a prop: the first word is the prefix to search by, and
 * every further word must also appear in the prop's name, label or keywords. Retired props are
 * left out.
 */
public class PropLookupFilter implements Filter<Prop> {

	/** the prefix to search by */
	public String text;

	private final String[] words;

	public PropLookupFilter(String typed) {
		// A blank entry still splits into one part, so text is always set and words may be empty.
		String[] parts = typed.trim().split("\\s+");
		text = parts[0];
		words = new String[parts.length - 1];
		for (int i = 1; i < parts.length; i++) {
			// Words are lowercased here once, to match the lowercased text that include searches.
			words[i - 1] = parts[i].toLowerCase();
		}
	}

	@Override
	public boolean include(Prop prop) {
		if (prop.isRetired()) {
			return false;
		}
		String keywords = prop.keywords == null ? "" : prop.keywords;
		String searched = (prop.getName() + " " + prop.getLabel() + " " + keywords).toLowerCase();
		// Every further word must appear somewhere in the text, in any order and as any substring.
		for (String word : words) {
			if (!searched.contains(word)) {
				return false;
			}
		}
		return true;
	}
}
