package eye.util.charactoristic;

/** Turns an input of type I into a result of type R. */
public interface Transformable<R, I> {

	/**
	 * Type parameters are in the order result first, then input.
	 */
	R transform(I input);
}
