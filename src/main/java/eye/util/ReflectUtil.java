/*
 * Static helpers for Java reflection. They find classes, fields, methods and constructors; read,
 * write and clear static fields; make shallow copies or null out an object's fields; and name a
 * calling method from the current stack trace. The only shared state is the logger, and several
 * helpers build on one another: setStaticField looks its field up through getStaticField, and the
 * marker-based stack lookup hands its position to the index-based one. Checked reflection
 * exceptions are rethrown unchecked, so none of these methods declares a checked exception.
 */
package eye.util;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class ReflectUtil {
	/**
	 * Written to only by the two type-filtered static field scans, at FINE level, once per
	 * declared field inspected.
	 */
	private static final Logger logger = Logger.getLogger(ReflectUtil.class
			.getName());

	/** 
	 * Throw an exception if type is not a subtype of parent
	 * @param type
	 * @param parent
	 */
	public static void checkExtends(Class type, Class parent) {
		if (!parent.isAssignableFrom(type))
			throw new UtilException(shortName(type) + " does not implement "
					+ shortName(parent));
	}

	/**
	 * Looks only at fields declared by clazz itself, not inherited ones, and sets each static one
	 * whose type is fieldType or a subtype to null. Any access failure is rethrown as
	 * RuntimeException.
	 */
	public static void clearStaticFields(Class clazz, Class fieldType) {
		final Field[] fields = clazz.getDeclaredFields();
		try {

			for (Field field : fields) {
				if (fieldType.isAssignableFrom(field.getType())
						&& ReflectUtil.isStatic(field)) {
					field.setAccessible(true);
					field.set(null, null);

				}
			}
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** replicate an object, perhaps excluding fields */
	public static <X> X copy(X target, String... excludeThese) {
		Constructor ctor = null;
		// getConstructors lists only public constructors, so a class whose no-arg constructor is
		// not public falls through to the IllegalStateException below.
		for (Constructor c : target.getClass().getConstructors())
			if (c.getParameterTypes().length == 0) {
				ctor = c;
				ctor.setAccessible(true);
				break;
			}
		if (ctor == null)
			throw new IllegalStateException(target
					+ " must have a zero arg constructor in order to be copied");

		try {
			X copy = (X) ctor.newInstance();
			// FieldUtils.getAllFields includes fields inherited from superclasses. Each value is
			// assigned as is, so the copy is shallow and any referenced objects are shared with
			// the target.
			for (Field f : FieldUtils.getAllFields(target.getClass())) {

				// Exclusion is by exact field name: a field is skipped only if its name equals
				// one of the excluded strings.
				if (!Modifier.isStatic(f.getModifiers())
						&& !Arrays.asList(excludeThese).contains(f.getName())) {

					f.setAccessible(true);
					f.set(copy, f.get(target));

				}
			}
			return copy;
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException("Could not copy " + target, e);
		}
	}

	/**
	 * Passing 1 lands on the caller of getCallingMethod: frame 0 is the int overload, frame 1 is
	 * this method, and the overload's increment moves to frame 2.
	 */
	public static String getCallingMethod() {
		return getCallingMethodHandle(1);
	}

	// lambdas are in here too - so keep going up until you find a function that
	// doesn't have lamba in the string
	public static String getCallingMethodHandle(int index) {
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		// Skips this method's own frame at position 0, so index 0 names whoever called it. If
		// every frame from there on contains "lambda", index reaches the array length and the
		// final access throws ArrayIndexOutOfBoundsException.
		++index;
		while (index < stackTrace.length
				&& StringUtils.containsIgnoreCase(stackTrace[index].toString(), "lambda"))
			++index;
		return stackTrace[index].toString();
	}

	/** make a structure to identify the calling method 
	 * the best candidate is the method just after the 
	 * supplied 'marker' is present*/
	public static String getCallingMethodHandle(String marker) {
		// Example: with frames [0] this method, [1] Foo.mark, [2] Bar.run and marker "Foo.mark",
		// the loop stops at index 2, and the overload then returns Bar.run's frame.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		int index = 0;
		boolean encounteredMarker = false;
		for (; index < stackTrace.length; ++index) {
			if (stackTrace[index].toString().contains(marker)) {
				encounteredMarker = true;

			} else if (encounteredMarker)
				break;
		}
		// Reached both when the marker never appears and when marker frames run to the bottom of
		// the stack.
		if (index == stackTrace.length)
			throw new IllegalStateException(marker + " was not in stack trace");
		// No 1 is added: the int overload skips its own frame, which lines its stack trace up
		// with this one.
		return getCallingMethodHandle(index);
	}

	public static Class getClass(String implClassName) {

		try {
			// Class.forName with one argument uses this class's loader and initializes the class.
			return Class.forName(implClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}

	}

	public static List<Class> getClassesInPackage(String packageName) {
		List<Class> matches = new ArrayList<>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			// Guava returns only top-level classes directly in packageName, not in subpackages or
			// nested classes. Each match is loaded, and so initialized, through the context class
			// loader.
			for (ClassPath.ClassInfo ci : ClassPath.from(cl).getTopLevelClasses(
					packageName))
				// skip classes whose simple name ends with an underscore
				if (!ci.getSimpleName().endsWith("_"))
					matches.add(ci.load());
			return matches;
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static Field getField(Object o, String name) {
		try {
			// getField finds only public fields, including inherited ones.
			Field field = o.getClass().getField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(o.getClass() + "field " + name);
		}

	}

	/**
	 * classMap is expected to map names to Class objects. The chosen class needs an accessible
	 * no-arg constructor for newInstance to succeed.
	 */
	public static Object getInstanceFromCustomMap(String name, Map classMap) {
		Class c = (Class) classMap.get(name);
		if (c == null)
			throw new UtilException(name
					+ " was not represented to custom class keys "
					+ classMap.keySet());
		try {
			return c.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("Unexpected exception: ", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unexpected exception: ", e);
		}

	}

	/** get the first public method with the given name */
	public static Method getMethod(Class clazz, String name) {
		// getMethods includes inherited public methods in no specified order, so with overloads
		// the one returned is not fixed.
		for (Method m : clazz.getMethods())
			if (m.getName().equals(name))
				return m;
		throw new IllegalStateException("Cannot find " + name + " in " + clazz);
	}

	/** get the first public method with the given name, or null */
	public static Method getNamedMethod(Class clazz, String name) {
		for (Method m : clazz.getMethods())
			if (name.equals(m.getName()))
				return m;
		return null;
	}

	/**
	 * 
	 * @param trace
	 *            index into the current stack trace, 1 is the immediate caller
	 */
	public static Method getStackTraceMethod(int trace) {

		// Index 0 is this method's own frame. The lookup goes by name among public methods only,
		// so a private or protected caller yields null.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		String className = stackTrace[trace].getClassName();
		String methodName = stackTrace[trace].getMethodName();
		Class clazz = null;
		Method method = null;
		try {
			clazz = Class.forName(className);

			method = getNamedMethod(clazz, methodName);
			return method;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}

	}

	public static Field getStaticField(Class clazz, String name) {
		// The name is upper-cased before lookup, so "maxSize" looks for a field named MAXSIZE.
		// Only fields declared by clazz are searched, and the field is not made accessible.
		name = name.toUpperCase();
		try {
			return clazz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			throw notFoundError(clazz, "field " + name);
		}
	}

	public static List getStaticFields(Class clazz) {
		// With a null type, the scan below keeps every declared field, instance fields included,
		// because the static check sits only in the typed branch.
		return getStaticFields(clazz, null);

	}

	public static List getStaticFields(Class clazz, Class fieldType) {
		List out = new ArrayList();
		for (Field f : clazz.getDeclaredFields()) {
			boolean is = true;
			if (fieldType != null)
				is = fieldType.isAssignableFrom(f.getType())
						&& isStatic(f);
			logger.fine("is  " + f.getType() + " assignablefrom "
					+ fieldType + ":" + is);
			if (is)
				try {
					f.setAccessible(true);
					out.add(f);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
		}
		return out;

	}

	public static List getStaticFieldsContent(Class clazz, Class fieldType) {
		List out = new ArrayList();
		for (Field f : clazz.getDeclaredFields()) {
			// Unlike getStaticFields, being static is always required here, and a null fieldType
			// means any type. Fields whose current value is null are dropped from the result.
			boolean is = isStatic(f);
			if (fieldType != null)
				is = is && fieldType.isAssignableFrom(f.getType());
			logger.fine("is  " + f.getType() + " assignablefrom "
					+ fieldType + ":" + is);
			if (is)
				try {
					f.setAccessible(true);
					Object value = f.get(null);
					if (value != null)
						out.add(value);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
		}
		return out;

	}

	public static List getStaticFieldsContent(Class clazz, Pattern name) {
		List out = new ArrayList();
		for (Field f : clazz.getDeclaredFields()) {
			// matches() must cover the whole field name, so the pattern "MAX" does not pick
			// MAX_SIZE.
			boolean is = name.matcher(f.getName()).matches() && isStatic(f);

			if (is)
				try {
					f.setAccessible(true);
					Object value = f.get(null);
					if (value != null)
						out.add(value);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
		}
		return out;

	}

	public static Object getStaticValue(Field field) {
		try {
			// The field is not made accessible here. Fields returned by getStaticFields already
			// are, while one from getStaticField may not be.
			return field.get(null);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Unexpected ReflectUtil exception: ", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unexpected ReflectUtil exception: ", e);
		}

	}

	public static boolean isFinal(Field f) {
		// Tests the FINAL bit of the modifier mask, the same result as Modifier.isFinal.
		return (f.getModifiers() & Modifier.FINAL) > 0;
	}

	public static boolean isStatic(Field f) {
		return Modifier.isStatic(f.getModifiers());
	}

	/** null out all public non-final, non-primitive fields */
	public static void nullify(Object o) {
		// getFields covers public fields, inherited ones too. Fields that are final or primitive,
		// or declared in a sealed package, are left alone, since null cannot go into a primitive.
		for (Field f : o.getClass().getFields()) {
			if (!Modifier.isFinal(f.getModifiers())
					&& !f.getDeclaringClass().getPackage().isSealed()
					&& !f.getType().isPrimitive())
				try {

					f.set(o, null);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw ExceptionUtil.wrap(e);
				}

		}
	}

	// print out the method names in class of requested object
	public static void printMethods(Object object) {
		for (Method m : object.getClass().getMethods()) {
			final String name = m.getName();
			System.out.println("Name: " + name);
			final String returnStr = m.getReturnType().getName();
			System.out.println("   Return Type: " + returnStr);
			final Class<?>[] params = m.getParameterTypes();
			System.out.print("   Parameter Types:");
			for (Class<?> p : params) {
				String pname = p.getName();
				System.out.print(" " + pname);
			}
			System.out.println();
		}
	}

	public static void setStaticField(Class clazz, String name, Object value) {
		// Goes through getStaticField, so the name is upper-cased and a missing field raises the
		// RuntimeException from notFoundError.
		Field field = getStaticField(clazz, name);
		try {
			field.set(null, value);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}

	public static String shortName(Class clazz) {
		String fullName = clazz.getName();
		// With no dot, lastIndexOf gives -1 and the whole name is kept. A nested class
		// "a.b.Outer$Inner" yields "Outer$Inner".
		return fullName.substring(fullName.lastIndexOf(".") + 1);
	}

	public static String shortName(Object o) {
		return shortName(o.getClass());
	}

	static RuntimeException notFoundError(Class clazz, String query) {
		// Returns rather than throws, so callers write "throw notFoundError(...)".
		return new RuntimeException(query + " was not found in class " + clazz);
	}

}
