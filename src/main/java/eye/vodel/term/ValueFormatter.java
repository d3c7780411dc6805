package eye.vodel.term;

import eye.util.Labelable;

import java.util.List;

/**
 * C is the coded-value type this formatter produces and parses.
 */
public interface ValueFormatter<C extends ValueFormatter.CodedValue> {

	/**
	 * A labeled value with a description and the value sent to the server.
	 */
	interface CodedValue extends Labelable {

		String getDescription();

		Object getServerValue();
	}

	/**
	 * Adds suggestions matching the text to the list.
	 */
	void addSuggestions(@SuppressWarnings("rawtypes") List list, String text);

	/**
	 * Looks up one coded value; implementations may throw when nothing matches.
	 */
	C get(Object str);

	boolean handles(Object value);

	List<C> parse(String value);
}
