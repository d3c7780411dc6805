package eye.util.charactoristic;

import eye.service.ServiceEnv;

/** Receives the result of an asynchronous call, or the error it ended with. */
public interface Callback<T> {

	/**
	 * Receives the result; failures go to onError instead.
	 */
	void call(T result);

	/** by default the error is reported to the user */
	default void onError(Throwable t) {
		ServiceEnv.report(t);
	}
}
