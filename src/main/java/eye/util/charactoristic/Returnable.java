package eye.util.charactoristic;

/** Computes a value on demand, without checked exceptions. */
public interface Returnable<T> {

	/**
	 * No throws clause, so failures can only surface as unchecked exceptions.
	 */
	T call();
}
