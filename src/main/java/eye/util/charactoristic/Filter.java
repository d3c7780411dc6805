package eye.util.charactoristic;

/** Decides which items to keep. */
public interface Filter<T> {

	/**
	 * True keeps the item, false drops it.
	 */
	boolean include(T item);
}
