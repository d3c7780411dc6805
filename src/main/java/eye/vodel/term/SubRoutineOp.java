package eye.vodel.term;

import eye.prop.OpType;
import eye.util.UserException;

/**
 * A compound operator that the user picks by name, such as a template or a sequence; the default
 * alias gives another name it is found under.
 */
public abstract class SubRoutineOp extends CompoundOp {

	/**
	 * This form sets no name, type or alias.
	 */
	public SubRoutineOp() {
	}

	public SubRoutineOp(String name, OpType type, String defaultAlias) {
		super(name, type);
		setAlias(defaultAlias);
	}

	/** Its arguments are fixed, so none can be added; sequences override this. */
	@Override
	public TermVodel addArg(TermVodel parent, TermVodel after) {
		// Passes true, the same flag UserParseException passes for errors that are always
		// expected.
		throw new UserException(getSignature() + " cannot take another argument", true);
	}
}
