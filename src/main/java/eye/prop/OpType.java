package eye.prop;

/**
 * The type a term, operator or property returns. Template arguments name these without the "Op"
 * suffix, e.g. "x:num".
 */
public enum OpType {
	numOp("number"),
	boolOp("true/false"),
	dateOp("date"),
	stringOp("text"),
	/**
	 * MorningstarPropService finds these constants as the catalogue type plus "Op", so each name
	 * must keep that suffix.
	 */
	wildcardOp("anything");

	private final String label;

	OpType(String label) {
		this.label = label;
	}

	/**
	 * A wildcard accepts every type, and every type accepts a wildcard, since an unknown value may
	 * still turn out to be of the wanted type. Otherwise the types must be the same.
	 */
	public boolean accepts(OpType other) {
		// The check is symmetric. For example, numOp accepts wildcardOp but not stringOp.
		return this == wildcardOp || other == wildcardOp || this == other;
	}

	/** readable name, as used in messages to the user */
	public String getLabel() {
		return label;
	}
}
