package eye.util;

/** Something that can check its own consistency. */
public interface Validatable {

	/** @throws ValidationException when the object is not consistent */
	void validate();
}
