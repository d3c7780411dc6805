/*
 * Resolves prop names, labels and typed phrases to Prop objects kept in one PropMap per owner.
 * Names of the form OWNER:name go to a map that ensureOwner builds on first use through the
 * subclass's create, and all other names go to the "This" map installed by setThis. Lookups call
 * ready() first, and getEntity asserts that the this-entity is set. addSuggestions completes
 * partial lowercase text into a caller's list, while guessProp tries an exact name, then a good
 * match, then phrase matching.
 */
package eye.prop;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.util.NamedMap;
import eye.util.ObjectUtil;
import eye.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class PropLookupService extends EyeService {

	protected static final String CUSTOM_PROP_DESCRIPTION = "custom prop";
	protected Set<String> entityNames;
	private PropMap thisEntity;
	protected final NamedMap<PropMap> entities;

	{
		entities = new NamedMap();
	}

	public PropLookupService() {
		globalService = true;
	}
	
	public static EditorPropService get() {
		return (EditorPropService) ServiceEnv.get().requireService(
				MorningstarPropService.class);
	}
	
	/**
	 * Longer than seven characters always counts; otherwise it needs a leading capital or a
	 * trailing digit plus q or y, so "2020q" passes but "gdp" does not.
	 */
	public static boolean maybeProp(String s) {
		if (s.length() > 7)
			return true;
		return s.matches("[A-Z].*|.*[0-9][qy]");
	}

	/** complete prop names or labels */
	public void addSuggestions(ArrayList list, String text, OpType opType) {
		addSuggestions(list, text, opType, 20);
	}

	public void addSuggestions(ArrayList list, String text, OpType opType,
			int max) {
		// Callers must pass lowercase text; the filter may then rewrite it, so later steps use
		// filter.text.
		assert (text.contentEquals(text.toLowerCase()));
		PropLookupFilter filter = new PropLookupFilter(text);
		text = filter.text;

		int owner = text.indexOf(":");
		NamedMap<Prop> props = getProps(opType);
		// A colon at index 0 is not treated as an owner separator, and the whole text goes to the
		// unqualified branch.
		if (owner > 0) {
			String ticker = text.substring(0, owner);
			if (!EditorPropService.matchesTicker(ticker)) {
				return;
			}
			text = text.substring(owner + 1);
			PropMap w = ensureOwner(ticker);
			// Small owner maps are searched directly; for larger ones, up to 20 prefix matches
			// come from the this-entity map and each is swapped for the owner's own copy named
			// "TICKER:name".
			if (w.allProps.getSize() < 20) {
				w.allProps.fillPrefixKeys(text, list, max, filter);
			} else {
				ArrayList<Prop> raw = new ArrayList();
				props.fillPrefixKeys(text, raw, 20,
						filter);
				NamedMap<Prop> propMap = w.getMap(opType);
				String prefix = ticker.toUpperCase() + ":";
				for (Prop p : raw) {
					// Global props have no per-owner copy, so they are dropped here.
					if (p.global) {
						continue;
					}
					Prop real = propMap.require(prefix + p.getName());
					if (filter.include(real))
						list.add(real);
				}
			}
		} else {
			ArrayList<Prop> raw = new ArrayList();
			// Only the remaining room is filled, so with max 20 and 5 entries already present at
			// most 15 are added.
			props.fillPrefixKeys(text, raw, max - list.size(), filter);
			// Sorts ascending by frequency, then by short label to break ties.
			raw.sort(new Comparator<Prop>() {

				@Override
				public int compare(Prop o1, Prop o2) {
					int rv = ObjectUtil.compare(o1.frequency, o2.frequency);
					if (rv == 0) {
						rv = ObjectUtil.compare(o1.shortLabel, o2.shortLabel);
					}
					return rv;
				}
			});
			list.addAll(raw);
		}
	}

	public PropMap ensureOwner(String tick) {
		assert StringUtil.notEmpty(tick);
		PropMap w = entities.get(tick);
		if (w == null) {
			// New owners are created with current set to false and cached, so later calls return
			// the same map.
			w = create(tick, false);
			entities.put(w);
		}
		return w;
	}

	public Prop getByPhrase(String text) {
		return getByPhrase(text, false);
	}

	/** fair bit of logic here to allow for generation */
	public Prop getProp(String p) {
		ready();
		PropMap w = getEntity(p);
		if (w == null) {
			return null;
		} else {
			Prop prop = (Prop) w.allProps.get(p);
			// Unknown names with one of three reserved prefixes are generated on demand into the
			// this-entity; any other unknown name yields null.
			if (prop == null) {
				if (p.startsWith("X_")) {
					prop = thisEntity
							.create(p, p, CUSTOM_PROP_DESCRIPTION, null)
							.becomeGlobal();
					// The label is the text after the first underscore, so "X_growth" is labelled
					// "growth".
					prop.setLabel(p.substring(p.indexOf("_") + 1));
					prop.global = true;
				} else if (p.startsWith("Qd_")) {
					prop = new QdProp(p);
					prop.owner = thisEntity;
					prop.register();
				} else if (p.startsWith("Fred_")) {
					prop = new FredProp(p);
					prop.owner = thisEntity;
					prop.register();
				}
			}
			return prop;
		}
	}

	public NamedMap<Prop> getProps(OpType t) {
		ready();
		return thisEntity.getMap(t);
	}

	public NamedMap<Prop> getProps(String owner, OpType t) {
		ready();
		return getEntity(owner).getMap(t);
	}

	public PropMap<Prop> getThisEntity() {
		ready();
		return thisEntity;
	}

	/**
	 * prop-like values, where owner is the part before the colon if it
	 * exists in text, and the text beyond that or the whole text - revert to
	 * phrase lookup where not matching.
	 */
	public Prop guessProp(String text) {
		// An owner part that is not a ticker rejects the text outright, with no fallback to phrase
		// matching.
		if (text.contains(":")
				&& !EditorPropService.matchesTicker(text.substring(0,
						text.indexOf(":")))) {
			return null;
		}

		Prop p2 = getProp(text);
		if (p2 != null)
			return p2;

		p2 = (Prop) thisEntity.allProps.getGoodMatch(text);
		if (p2 == null && maybeProp(text)) {
			p2 = getByPhrase(text);
		}
		return p2;
	}

	protected abstract PropMap create(String entityKey, boolean current);

	protected PropMap getEntity(String p) {
		int i = p.indexOf(":");
		if (i == -1) {
			assert (thisEntity != null);
			return thisEntity;
		} else {
			String s = p.substring(0, i);
			return ensureOwner(s);
		}
	}

	protected void setThis(PropMap thisEntity) {
		// The this-entity is also registered in entities, so getEntity and ensureOwner can reach
		// it under its own name.
		assert (thisEntity.getName() == "This");
		entities.put(thisEntity);
		this.thisEntity = thisEntity;
	}

	/**
	 * cycle through phrase matching getAllProps, take space-separated lowercase
	 * letters to match capitals
	 */
	private Prop getByPhrase(String p2, boolean chars) {
		// The first pass splits the text into words; if nothing matches, it recurses once with
		// single characters and then gives up with null.
		String[] words = chars ? p2.split("")
				: StringUtil.addSpacesToJavaNormalFormName(p2).split("[ ]");
		String s0 = words[0];
		// Only props under the prefix of the first word are candidates, and the first one whose
		// label passes every word is returned.
		Collection<Prop> values = getThisEntity().allProps
				.getPrefixMap(s0).values();
		for (Prop p : values) {
			int lastMatch = -1;
			boolean good = true;
			String label = p.getLabel();
			for (String word : words) {
				int loc = StringUtils.indexOfIgnoreCase(label, word, lastMatch
						+ 1);
				if (loc == -1) {
					good = false;
				} else if (loc == lastMatch + 1) {
					good = true;
				} else if (lastMatch == -1 && loc != 0) {
					good = false;
				} else { // -- looks for jumbled with capital
					good = !StringUtils.isAlpha(word)
							|| Character.isUpperCase(label.charAt(loc));
				}
				if (!good) {
					break;
				} else {
					lastMatch = loc;
				}
			}
			if (good) {
				return p;
			}
		}
		if (!chars) {
			return getByPhrase(p2, true);
		} else {
			return null;
		}
	}

}
