/*
 * Wraps an insertion-ordered map from string keys to values as a record that can nest other
 * records and lists of records. Values go in through set, which stores a Modelable as its id and,
 * when includeNull is false, removes the key instead of storing null. Typed getters cast on the
 * way out, so a value of the wrong type fails with ClassCastException. apply walks the tree depth
 * first and backs getAll and the deep replaceAll, while clone copies nested records and ArrayLists
 * but shares tables.
 */
package eye.transfer;

import eye.service.ConnectionService;
import eye.util.Modelable;
import eye.util.Namable;
import eye.util.NamedObject;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.charactoristic.Lambda;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jregex.Pattern;

/**
 * Holds data for a specific record, backed by an ordered map.
 */
public class EyeData implements Namable, PrettyPrintable, Cloneable {

	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String DATA_TYPE = "dataType";
	public static final String ID = "id";
	public static final String DESCRIPTION = "description";
	public static Pattern id = new Pattern("[0-9]+");
	public static String TRADING_MODEL_ID = "tradingModel.id";
	public static String TRADING_MODEL_NAME = "tradingModel.name";
	public static String WATCHLIST_ID = "watchlist.id";
	public static String WATCHLIST_NAME = "watchlist.name";
	/**
	 * Keeps insertion order, which toString, toPrettyString and first rely on.
	 */
	public LinkedHashMap<String, Object> contents;
	public transient boolean includeNull = true;

	public EyeData() {
		contents = new LinkedHashMap();
	}

	/**
	 * The given map is used as is, not copied, so changes made through either side are seen by
	 * both.
	 */
	public EyeData(LinkedHashMap<String, Object> raw) {
		contents = raw;
	}

	public EyeData(String name) {
		this();
		setName(name);
	}

	/**
	 * Adds your object by grabbing it's name as the key and using it as the
	 * value
	 */
	public void add(Namable item) {
		assert item.getName() != null;
		set(item.getName(), item);
	}

	/**
	 * Apply to this and all contained Data structures
	 * 
	 * @param operator
	 */
	public void apply(Lambda<EyeData> operator) {
		// Visits this node first, then each nested record held directly or as an element of a List
		// value. Lists inside lists are not entered, and the lambda's return value is ignored.
		operator.apply(this);
		for (Object obj : contents.values()) {
			if (obj instanceof EyeData) {
				((EyeData) obj).apply(operator);
			} else if (obj instanceof List) {
				for (Object sub : (List) obj) {
					if (sub instanceof EyeData) {
						((EyeData) sub).apply(operator);
					}
				}
			}
		}
	}

	public <X> X first() {
		// Throws NoSuchElementException on an empty record.
		return (X) contents.values().iterator().next();
	}

	public <W> W get(String key) {
		return (W) contents.get(key);
	}

	/**
	 * The lambda also receives this node, which it skips so this appears once in the result: from
	 * the explicit add.
	 */
	public ArrayList<EyeData> getAll() {
		final ArrayList<EyeData> all = new ArrayList();
		all.add(this);
		apply(new Lambda<EyeData>() {
			@Override
			public boolean apply(EyeData context) {
				if (context != EyeData.this) {
					all.add(context);
				}
				return true;
			}
		});
		return all;
	}

	public boolean getBoolean(String key) {
		Boolean out = (Boolean) get(key);
		// A missing or null value reads as false.
		return out != null && out;
	}

	public final String getDataType() {
		return (String) get(DATA_TYPE);
	}

	public String getDescription() {
		return (String) get(DESCRIPTION);
	}

	public double getDouble(String key, double defaultValue) {
		Number n = (Number) get(key);
		if (n == null) {
			return defaultValue;
		} else {
			return n.doubleValue();
		}
	}

	public Iterable<Map.Entry<String, Object>> getEntries() {
		return contents.entrySet();
	}

	public <X> X getFirstValue() {
		return (X) contents.values().iterator().next();
	};

	public int getInt(String key, int defaultValue) {
		// Only an Integer is accepted; a stored Long or Double throws ClassCastException.
		Integer out = (Integer) get(key);
		if (out == null) {
			return defaultValue;
		}
		return out;
	}

	public Collection<String> getKeys() {
		return contents.keySet();
	}

	public String getLabel() {
		return (String) get(LABEL);
	}

	public Long getLong(String key) {
		Object val = get(key);
		// Accepts a numeric string, so "42" and 42 both give 42L; any other non-Number value
		// throws.
		if (val instanceof String) {
			return Long.parseLong((String) val);
		} else if (val == null) {
			return null;
		} else {
			return ((Number) val).longValue();
		}
	}

	public final String getName() {
		return (String) get(NAME);
	}

	public String getString(String key) {
		return (String) contents.get(key);
	}

	public <X> Collection<X> getValues() {
		return (Collection<X>) contents.values();
	}

	/**
	 * Performs a deep replacement
	 * 
	 * @param original
	 * @param replacement
	 */
	public void replaceAll(Object original, Object replacement) {
		// Handles this record first; apply then reaches every nested record and this one again.
		replaceInContents(original, replacement);
		apply(new Lambda<EyeData>() {

			@Override
			public boolean apply(EyeData context) {
				context.replaceInContents(original, replacement);
				return true;
			}

		});
	};

	public <W> W require(String key) {
		Object out = contents.get(key);
		// A key bound to null returns null; only an absent key throws.
		if (out == null) {
			if (!contents.containsKey(key)) {
				throw new IllegalStateException("Key " + key
						+ " is not bound to a record. Records keys are " + contents.keySet());
			}
		}
		return (W) out;
	}

	public Date requireDate(String key) {
		return (Date) require(key);
	}

	public double requireDouble(String key) {
		return ((Number) require(key)).doubleValue();
	}

	public int requireInt(String key) {
		return ((Number) require(key)).intValue();
	}

	public long requireLong(String key) {
		// Goes through getLong, so string values are parsed here too.
		Long id = getLong(key);
		if (id == null) {
			throw new IllegalStateException("Must have " + key);
		}
		return id;
	}

	public void set(String kind, Object value) {
		// With includeNull false, setting null deletes the key instead of storing it.
		if (includeNull || value != null) {
			if (value instanceof Modelable) {
				// A model is stored by its id rather than as an object.
				value = ((Modelable) value).getId();
			}
			contents.put(kind, value);
		} else {
			contents.remove(kind);
		}
	}

	public final void setDataType(String type) {
		set(DATA_TYPE, type);
	}

	public void setDescription(String description) {
		set(DESCRIPTION, description);
	}

	/**
	 * Sets the value unless the current one is a non-zero, non-NaN number.
	 */
	public void setIfNull(String key, Object value) {
		Object out = get(key);
		boolean isNull = false;
		if (out == null) {
			isNull = true;
		} else if (out instanceof Number) {
			Double n = ((Number) out).doubleValue();
			// Zero and NaN count as unset: a stored 0 or NaN is overwritten, a stored 5 is kept,
			// and a non-number is always overwritten.
			isNull = n.isNaN() || NumberUtil.equal(n, 0);
		} else {
			isNull = true;
		}
		if (isNull) {
			set(key, value);
		}
	}

	public void setLabel(String label) {
		set(LABEL, label);
	}

	public EyeData setName(String name) {
		set(NAME, name);
		return this;
	}

	public final void setType(String type) {
		set(DATA_TYPE, type);

	}

	public int size() {
		// contents is null when the record was built from a null map.
		if (contents == null) {
			return 0;
		}
		return contents.size();
	}

	@Override
	public String toPrettyString() {
		return NamedObject.defaultPrettyString(this);
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder target) {
		for (Map.Entry e : contents.entrySet()) {
			target.append(prefix + e.getKey() + ": ");
			Object o = e.getValue();
			if (o instanceof PrettyPrintable) {
				((PrettyPrintable) o).toPrettyString(prefix + " ", target);
			} else {
				// Values that can't pretty-print themselves are shown as text cut off at 200
				// characters; nested ones get one more space of indent.
				target.append(" " + StringUtil.cutOff(e.getValue() + "", 200));
			}
		}
	}

	public String toString() {
		if (contents == null) {
			return "no contents";
		}
		return contents.toString();
	}

	public String toYaml() {
		return ConnectionService.getYaml().dumpData(this);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		EyeData out = (EyeData) super.clone();

		// super.clone copies fields shallowly, so a fresh map is needed or the copy would share
		// contents with this record.
		out.contents = new LinkedHashMap();

		for (Map.Entry<String, Object> entry : contents.entrySet()) {
			Object clone = cloneChild(entry.getValue());
			out.contents.put(entry.getKey(), clone);
		}
		return out;
	}

	private Object cloneChild(Object value) throws CloneNotSupportedException {
		if (value instanceof EyeTable) {
			// Tables are shared rather than cloned
			return value;
		} else if (value instanceof EyeData) {
			return ((EyeData) value).clone();
		} else if (value instanceof ArrayList) {
			ArrayList children = (ArrayList) value;
			ArrayList clone = new ArrayList();
			for (Object o : children) {
				Object cloneChild = cloneChild(o);
				clone.add(cloneChild);
			}
			return clone;
		}
		return value;
	}

	/**
	 * Each match edits the map and restarts the scan by recursion, because continuing the loop
	 * over a changed map would throw ConcurrentModificationException. remove followed by put moves
	 * the changed entry to the end, so replacing key "a" in {a, b} gives {b, replacement}.
	 */
	private void replaceInContents(Object original, Object replacement) {
		for (Map.Entry<String, Object> entry : getEntries()) {
			if (ObjectUtil.equals(original, entry.getKey())) {
				contents.remove(entry.getKey());
				// The replacement becomes the new key here, so it must be a String when a key
				// matches.
				contents.put((String) replacement, entry.getValue());
				replaceInContents(original, replacement);
				return;
			} else if (ObjectUtil.equals(original, entry.getValue())) {
				contents.remove(entry.getKey());
				contents.put(entry.getKey(), replacement);
				replaceInContents(original, replacement);
				return;
			} else if (entry.getValue() instanceof List) {
				// List elements are replaced in place through ListUtil, and the scan goes on.
				ListUtil.replaceAll((List) entry.getValue(), original, replacement);
			}
		}

	}

}
