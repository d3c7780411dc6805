package eye.util;

/** A step applied to each value, for example by the string helpers. */
public interface Action {

	Object act(Object input);
}
