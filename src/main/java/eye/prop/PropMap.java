package eye.prop;

import eye.util.Namable;
import eye.util.NamedMap;

/**
 * The props of one owner, by name: all of them, and those of each type a slot can ask for. The
 * owner is the current entity ("This"), a ticker, or the operators of an OpService.
 */
public class PropMap<P extends Prop> implements Namable {

	private final String name;

	public final NamedMap<P> allProps = new NamedMap<P>();
	public final NamedMap<P> numProps = new NamedMap<P>();
	public final NamedMap<P> boolProps = new NamedMap<P>();
	public final NamedMap<P> dateProps = new NamedMap<P>();

	public PropMap(String name) {
		this.name = name;
	}

	/**
	 * Creates a plain prop owned by this map and registers it here; a null type makes it a
	 * number.
	 */
	public Prop create(String propName, String label, String description, OpType type) {
		// A null type falls back to a number, so the prop belongs with the numProps.
		Prop prop = new Prop(propName, type == null ? OpType.numOp : type);
		prop.setLabel(label);
		prop.setDescription(description);
		prop.owner = this;
		prop.register();
		return prop;
	}

	/** the props a slot of that type can take; strings and wildcards may take any */
	public NamedMap<P> getMap(OpType type) {
		// The type must not be null, unlike in create, because a switch on a null enum throws
		// NullPointerException.
		switch (type) {
		case numOp:
			return numProps;
		case boolOp:
			return boolProps;
		case dateOp:
			return dateProps;
		// Every type other than number, boolean or date, such as a string or a wildcard, gets the
		// full map.
		default:
			return allProps;
		}
	}

	@Override
	public String getName() {
		return name;
	}
}
