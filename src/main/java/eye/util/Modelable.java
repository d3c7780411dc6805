package eye.util;

/**
 * A model whose fields a record can be bound to by name. On the wire a model is written as its
 * id.
 */
public interface Modelable extends Namable, Labelable {

	/** 0 when the model has no id yet */
	long getId();

	/**
	 * Reads the field by name, as a record bound to this model does.
	 */
	Object get(String field);

	void set(String field, Object value);
}
