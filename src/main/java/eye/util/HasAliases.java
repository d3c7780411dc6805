package eye.util;

/**
 * Something that can also be found under other names; a {@link NamedMap} matches the aliases as
 * well as the name and label.
 */
public interface HasAliases extends Namable, Labelable {

	/**
	 * May return null; NamedMap then indexes only the name and the label.
	 */
	String[] getAliases();

	/** the text that names this item for the user, e.g. in messages */
	String toHandle();
}
