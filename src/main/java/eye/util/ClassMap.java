package eye.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Classes kept by type name, the simple class name without the suffix given here: a ClassMap
 * with suffix "View" keeps TextBoxView under "TextBox". create(object) builds the class for the
 * object's type, else for the nearest of its classes: StrategyVodel finds StrategyJ (type
 * "Strategy"), and a vodel with no class of its own falls back to VodelJ (class Vodel).
 */
public class ClassMap<T> {

	private final String suffix;
	/**
	 * One class per type; putting a second class of the same type replaces the first.
	 */
	private final Map<String, Class<? extends T>> classes = new HashMap<String, Class<? extends T>>();

	public ClassMap(String suffix) {
		this.suffix = suffix;
	}

	/** a new instance, made with the no-argument constructor, of the class kept for the object */
	public T create(Object object) {
		Class<? extends T> c = find(object);
		if (c == null) {
			throw new IllegalStateException("There is no " + suffix + " class for " + object + " in "
					+ classes.keySet());
		}
		try {
			// A new instance on every call; a class without a usable no-argument constructor fails
			// here.
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public void put(Class<? extends T> c) {
		classes.put(TypedObject.typeOf(c, suffix), c);
	}

	public int size() {
		return classes.size();
	}

	private Class<? extends T> find(Object object) {
		if (object instanceof HasType) {
			// The object's own type wins over any class found through its class hierarchy.
			Class<? extends T> c = classes.get(((HasType) object).getType());
			if (c != null) {
				return c;
			}
		}
		// Class names are cut by the object's own suffix, so StrategyVodel is looked up as
		// "Strategy".
		String objectSuffix = object instanceof TypedObject ? ((TypedObject) object).getTypeSuffix() : "";
		// Walks up through superclasses to Object, so the nearest one with a kept class wins;
		// interfaces are never tried.
		for (Class<?> k = object.getClass(); k != null; k = k.getSuperclass()) {
			Class<? extends T> c = classes.get(TypedObject.typeOf(k, objectSuffix));
			if (c == null) {
				// The whole simple name is tried too, for a class kept under that name.
				c = classes.get(k.getSimpleName());
			}
			if (c != null) {
				return c;
			}
		}
		return null;
	}
}
