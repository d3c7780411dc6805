package eye.util.charactoristic;

/** Holds a value that can be read and set, optionally firing a change event. */
public interface HasValue<T> {

	T getValue();

	/**
	 * With fireEvent false the value changes silently, with no change event.
	 */
	void setValue(T value, boolean fireEvent);
}
