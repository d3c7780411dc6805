package eye.util.charactoristic;

/** Work that can be stopped before it completes. */
public interface Cancelable {

	/**
	 * Asks the work to stop before it completes.
	 */
	void cancel();
}
