package eye.util;

import eye.util.charactoristic.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Items kept by their name, in the order they were put. Besides the exact lookup by name, items
 * can be searched without regard to case by name, label, aliases (see {@link HasAliases}) and,
 * when useAcronyms is set, the acronym of a name of several words ("sum-since" gives "ss").
 */
public class NamedMap<T extends Namable> implements Iterable<T> {

	/** also match the acronyms of names and labels of several words */
	public boolean useAcronyms = true;

	/**
	 * items, index and keysOf must change together, and only put, remove and clear change them.
	 */
	private final Map<String, T> items = new LinkedHashMap<String, T>();
	/** lower case search key to the items it matches, in the order they were put */
	private final TreeMap<String, List<T>> index = new TreeMap<String, List<T>>();
	/** the search keys each item was indexed under, so they can be dropped again */
	private final Map<T, Set<String>> keysOf = new IdentityHashMap<T, Set<String>>();

	public void clear() {
		items.clear();
		index.clear();
		keysOf.clear();
	}

	public boolean containsKey(String name) {
		return items.containsKey(name);
	}

	/**
	 * Adds the items whose name, label, alias or acronym starts with prefix, ignoring case, to
	 * list, in key order, leaving out items already in it; at most limit items are added.
	 */
	public void fillPrefixKeys(String prefix, List list, int limit) {
		fillPrefixKeys(prefix, list, limit, null);
	}

	/** as {@link #fillPrefixKeys(String, List, int)}, for the items the filter includes */
	public void fillPrefixKeys(String prefix, List list, int limit, Filter<? super T> filter) {
		// Only items added by this call count toward limit.
		int added = 0;
		for (T item : findPrefixMatches(prefix)) {
			// Checked before the item is looked at, so a limit of 0 adds nothing.
			if (added >= limit) {
				return;
			}
			if ((filter == null || filter.include(item)) && !list.contains(item)) {
				list.add(item);
				added++;
			}
		}
	}

	public T get(String name) {
		return items.get(name);
	}

	/** the items ordered by name, ignoring case */
	public List<T> getAlphabeticalList() {
		List<T> list = getListCopy();
		// Sorts a copy, so the put order of the map is kept.
		list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return list;
	}

	/**
	 * The item named text, else the first item whose name, label, alias or acronym equals text
	 * ignoring case; null if none does.
	 */
	public T getAnyMatch(String text) {
		T item = items.get(text);
		// A null text gives null, because put never stores an item under a null name.
		if (item == null && text != null) {
			List<T> matches = index.get(text.toLowerCase());
			if (matches != null) {
				// When several items share a key, e.g. the same label, the one put first wins.
				item = matches.get(0);
			}
		}
		return item;
	}

	/**
	 * The item that any-matches text, else the only item that text is a prefix of; null when there
	 * is none or more than one.
	 */
	public T getGoodMatch(String text) {
		T item = getAnyMatch(text);
		if (item == null) {
			// An empty text is a prefix of every key, so it matches only when the map holds a
			// single item.
			Set<T> matches = findPrefixMatches(text);
			if (matches.size() == 1) {
				item = matches.iterator().next();
			}
		}
		return item;
	}

	/** a copy of the items, safe to change while the map changes */
	public List<T> getListCopy() {
		return new ArrayList<T>(items.values());
	}

	/** the items by name, read only */
	public Map<String, T> getMap() {
		return Collections.unmodifiableMap(items);
	}

	/** the prefix matches, see {@link #fillPrefixKeys(String, List, int)}, by name */
	public Map<String, T> getPrefixMap(String prefix) {
		Map<String, T> result = new LinkedHashMap<String, T>();
		for (T item : findPrefixMatches(prefix)) {
			result.put(item.getName(), item);
		}
		return result;
	}

	public List<T> getPrefixMatches(String prefix) {
		return new ArrayList<T>(findPrefixMatches(prefix));
	}

	/** at most limit items, see {@link #fillPrefixKeys(String, List, int)} */
	public List<T> getPrefixMatches(String prefix, int limit) {
		List<T> result = new ArrayList<T>();
		fillPrefixKeys(prefix, result, limit);
		return result;
	}

	public int getSize() {
		return items.size();
	}

	@Override
	public Iterator<T> iterator() {
		return items.values().iterator();
	}

	/**
	 * The items named in text, a list separated by commas, semicolons or "or", each found as by
	 * {@link #getAnyMatch(String)}. A piece that matches nothing is an error when requireAll is set,
	 * and is left out otherwise.
	 */
	public List<T> parseList(String text, boolean requireAll) {
		List<T> result = new ArrayList<T>();
		// Splits on commas, semicolons and the word "or" with white space around it, so "Oregon"
		// stays whole. For example, "a, b or c" gives a, b and c.
		for (String piece : text.trim().split("\\s*(,|;|\\s+or\\s+)\\s*")) {
			// An empty text, or one that starts with a separator, yields an empty piece.
			if (piece.isEmpty()) {
				continue;
			}
			T item = getAnyMatch(piece);
			if (item != null) {
				result.add(item);
			} else if (requireAll) {
				throw new DataEntryException(piece + " is not known");
			}
		}
		return result;
	}

	/** stores the item under its name, replacing any item of that name, and returns the old one */
	public T put(T item) {
		String name = item.getName();
		// The name is the key of items and gives the first search key, so it cannot be null.
		if (name == null) {
			throw new IllegalArgumentException(item + " has no name, so cannot be put in a named map");
		}
		T old = items.put(name, item);
		if (old != null) {
			// The replaced item's keys are dropped first; otherwise its old label or aliases would
			// still find it.
			unindex(old);
		}
		Set<String> keys = getSearchKeys(item);
		// The keys are saved as they are now, because the label and aliases may change later.
		// unindex must drop exactly these keys.
		keysOf.put(item, keys);
		for (String key : keys) {
			List<T> matches = index.get(key);
			if (matches == null) {
				// Most keys match a single item.
				matches = new ArrayList<T>(1);
				index.put(key, matches);
			}
			matches.add(item);
		}
		return old;
	}

	public T remove(String name) {
		T old = items.remove(name);
		if (old != null) {
			unindex(old);
		}
		return old;
	}

	/** removes the item if it is the one kept under its name */
	public boolean remove(T item) {
		String name = item.getName();
		// Compared by identity, so a different item of the same name is left in place.
		if (name == null || items.get(name) != item) {
			return false;
		}
		remove(name);
		return true;
	}

	public T require(String name) {
		T item = items.get(name);
		if (item == null) {
			throw new IllegalStateException(name + " is not in this map. Names are " + items.keySet());
		}
		return item;
	}

	@Override
	public String toString() {
		return items.keySet().toString();
	}

	public List<T> values() {
		return new ArrayList<T>(items.values());
	}

	/** each item once, in key order */
	private Set<T> findPrefixMatches(String prefix) {
		Set<T> found = new LinkedHashSet<T>();
		String lower = prefix.toLowerCase();
		// In the TreeMap the keys starting with the prefix form one run from here. For example,
		// "su" sees "sum" and "sum-since" and stops at the first key that does not start with
		// "su".
		SortedMap<String, List<T>> tail = index.tailMap(lower);
		for (Map.Entry<String, List<T>> entry : tail.entrySet()) {
			// The first key without the prefix ends the run.
			if (!entry.getKey().startsWith(lower)) {
				break;
			}
			// The set keeps an item found under several keys, e.g. by its name and its acronym,
			// only once.
			found.addAll(entry.getValue());
		}
		return found;
	}

	private Set<String> getSearchKeys(T item) {
		Set<String> texts = new LinkedHashSet<String>();
		texts.add(item.getName());
		if (item instanceof Labelable) {
			texts.add(((Labelable) item).getLabel());
		}
		if (item instanceof HasAliases) {
			String[] aliases = ((HasAliases) item).getAliases();
			if (aliases != null) {
				for (String alias : aliases) {
					texts.add(alias);
				}
			}
		}
		// A label equal to the name, or differing only in case, gives a single key.
		Set<String> keys = new LinkedHashSet<String>();
		for (String text : texts) {
			// Texts that StringUtil counts as blank get no key.
			if (StringUtil.isBlank(text)) {
				continue;
			}
			keys.add(text.toLowerCase());
			if (useAcronyms) {
				// useAcronyms is read only when an item is put, so changing it leaves keys already
				// indexed as they are. For example, "Sum Since" gets the keys "sum since" and
				// "ss".
				String acronym = toAcronym(text);
				if (acronym != null) {
					keys.add(acronym);
				}
			}
		}
		return keys;
	}

	/** the first letters of the words of text, or null when text is a single word */
	private static String toAcronym(String text) {
		// Splits on white space, underscores and hyphens, e.g. "sum-since" gives "sum" and
		// "since", which makes "ss".
		String[] words = text.trim().toLowerCase().split("[\\s_\\-]+");
		if (words.length < 2) {
			return null;
		}
		StringBuilder acronym = new StringBuilder();
		for (String word : words) {
			// A text that starts with _ or - gives an empty first word, which adds no letter.
			if (!word.isEmpty()) {
				acronym.append(word.charAt(0));
			}
		}
		return acronym.toString();
	}

	private void unindex(T item) {
		// keysOf.remove returns the keys and also forgets them. The item must have been put.
		for (String key : keysOf.remove(item)) {
			List<T> matches = index.get(key);
			// by identity, as equal items may be kept under other names
			for (int i = 0; i < matches.size(); i++) {
				if (matches.get(i) == item) {
					matches.remove(i);
					break;
				}
			}
			// Empty lists are dropped, because getAnyMatch takes the first element of any list it
			// finds.
			if (matches.isEmpty()) {
				index.remove(key);
			}
		}
	}
}
