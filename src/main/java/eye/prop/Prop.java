package eye.prop;

import eye.util.LabeledObject;

/**
 * A data field a formula can use by name, such as a price or a ratio, with the type of value it
 * gives. Props live in the PropMap of their owner: the current entity ("This") or a ticker, whose
 * props are named "TICKER:name". Operators are props too.
 */
public class Prop extends LabeledObject {

	/** how often the data behind a prop changes; suggestions list the usual ones first */
	public enum Frequency {
		standard, frequent, irregular, rare
	}

	public OpType opType;

	/** only institutional members may use it */
	public boolean isInstitutional;

	/** the same for every ticker, so owners get no copy of it */
	public boolean global;

	public Frequency frequency;

	/** a terse label, used to order props whose frequency is the same */
	public String shortLabel;

	/**
	 * For a retired prop, the name of the prop that replaces it; a name starting with "#" tells
	 * what changed instead.
	 */
	public String replacedWith;

	/** the PropMap it is (or is to be) registered in */
	public PropMap owner;

	/** other words it may be looked up by, comma separated */
	protected String keywords;

	protected String description;

	/** no longer supported; it may name a replacement */
	protected boolean retired;

	/** how a value is shown, X marking the value, e.g. "X%" or "$X" */
	protected String unitLabel;

	public Prop() {
	}

	public Prop(String name, OpType type) {
		super(name);
		this.opType = type;
	}

	/** marks it as the same for every ticker */
	public Prop becomeGlobal() {
		global = true;
		return this;
	}

	public String getDescription() {
		return description;
	}

	/** how a term holding this prop shows it */
	public String getFormattedValue() {
		return getLabel();
	}

	public String getToolTip() {
		// For example, "<b>Price</b> (price)"; the description is added on a new line only when it
		// is set.
		StringBuilder tip = new StringBuilder("<HTML><b>").append(getLabel()).append("</b> (")
				.append(getName()).append(")");
		if (description != null) {
			tip.append("<br>").append(description);
		}
		return tip.toString();
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	/** a saved formula used as a value, see ImportProp */
	public boolean isImport() {
		return false;
	}

	public boolean isRetired() {
		return retired;
	}

	/** adds it to the maps of its owner, which must be set */
	public void register() {
		// Registers again with the current owner; a null owner throws at the first put in
		// setOwner.
		setOwner(owner);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String toHtml() {
		return getToolTip();
	}

	/**
	 * Puts it in the owner's map of all props and in the map of its type; a wildcard goes in every
	 * typed map, and a string prop only in the map of all props.
	 */
	@SuppressWarnings("unchecked")
	protected void setOwner(PropMap newOwner) {
		owner = newOwner;
		newOwner.allProps.put(this);
		// opType must be set, since a switch on a null enum throws.
		switch (opType) {
		// A wildcard goes in every typed map, because OpType.accepts lets it stand for any type.
		case wildcardOp:
			newOwner.numProps.put(this);
			newOwner.boolProps.put(this);
			newOwner.dateProps.put(this);
			break;
		case boolOp:
			newOwner.boolProps.put(this);
			break;
		case numOp:
			newOwner.numProps.put(this);
			break;
		case dateOp:
			newOwner.dateProps.put(this);
			break;
		// stringOp has no typed map, so a string prop is only found among all props.
		default:
			break;
		}
	}
}
