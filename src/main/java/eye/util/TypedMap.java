package eye.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Handlers kept by the type they handle: the first type argument their class gives its generic
 * superclass, e.g. a FooDatum extends WidgetDatum&lt;FooVodel, String&gt; is kept for FooVodel.
 * require(object) finds the handler for the object's class or its nearest superclass.
 */
public class TypedMap<T> {

	private final Map<Class<?>, T> handlers = new HashMap<Class<?>, T>();

	/** the class named by the first type argument of the handler's generic superclass */
	private static Class<?> getHandledType(Object handler) {
		// Walks up from the handler's class, so a plain subclass of a handler is kept under its
		// parent's type argument.
		for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
			Type superType = c.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
				if (arg instanceof ParameterizedType) {
					// A generic argument such as List<String> is kept under its raw class List.
					arg = ((ParameterizedType) arg).getRawType();
				}
				// A type variable is not a Class, so the search goes on to the superclass.
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
			}
		}
		throw new IllegalArgumentException(handler.getClass()
				+ " must name the type it handles as the first type argument of its superclass");
	}

	public void put(T handler) {
		// One handler per type: a later put for the same type replaces the earlier one.
		handlers.put(getHandledType(handler), handler);
	}

	public T require(Object object) {
		// Tries the exact class first, then each superclass; interfaces are never searched.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			T handler = handlers.get(c);
			if (handler != null) {
				return handler;
			}
		}
		throw new IllegalStateException("Nothing handles " + object.getClass().getSimpleName() + " among "
				+ handlers.keySet());
	}
}
