package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.prop.PropMap;

/**
 * A saved formula used as a value, named "Import_" plus the formula's record id; its type is
 * guessed from the formula's label.
 */
public class ImportProp extends Prop {

	public static final String PREFIX = "Import_";

	/** the saved formula */
	public EyeRef ref;

	public ImportProp(EyeRef ref) {
		// The name depends only on the record id, so importRef finds a prop made earlier for the
		// same formula.
		super(PREFIX + ref.getRecordId(), guessType(ref.recordLabel));
		this.ref = ref;
		setLabel(ref.recordLabel);
		setDescription(ref.recordDescription);
		global = true;
	}

	/**
	 * Guesses what a formula gives from its label (which may carry its category, e.g. "Plot
	 * Panel: Momentum"): a filter, rule or signal gives true/false, a score, rank or plot a number,
	 * and anything else may give either.
	 */
	public static OpType guessType(String label) {
		// A null label gives wildcardOp.
		String lower = label == null ? "" : label.toLowerCase();
		// Whole words only: "Top Filters" gives boolOp but "prefilter" does not. These words are
		// checked first, so "Signal Score" gives boolOp.
		if (lower.matches(".*\\b(filter|rule|signal)s?\\b.*")) {
			return OpType.boolOp;
		}
		if (lower.matches(".*\\b(score|rank|plot)s?\\b.*")) {
			return OpType.numOp;
		}
		return OpType.wildcardOp;
	}

	/** the prop for the formula, registered with the current entity the first time */
	public static ImportProp importRef(EyeRef ref) {
		PropMap<Prop> entity = PropLookupService.get().getThisEntity();
		Prop known = entity.allProps.get(PREFIX + ref.getRecordId());
		// Reused only when the prop under that name is an ImportProp; otherwise a new prop is
		// registered.
		if (known instanceof ImportProp) {
			return (ImportProp) known;
		}
		ImportProp prop = new ImportProp(ref);
		// Set before register, so the prop goes into the current entity.
		prop.owner = entity;
		prop.register();
		return prop;
	}

	@Override
	public boolean isImport() {
		return true;
	}
}
