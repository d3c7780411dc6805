package eye.vodel.validation;

/**
 * A check a page keeps on its content as a whole.
 */
public abstract class VodelValidator {

	/**
	 * @return An error string or null if there are no errors.
	 */
	public abstract String validate();

}
