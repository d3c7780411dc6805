package eye.util.charactoristic;

/** A test applied to one item. */
public interface Lambda<T> {

	/**
	 * True when the item passes the test.
	 */
	boolean apply(T item);
}
