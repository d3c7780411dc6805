package eye.vodel.term;

import eye.prop.OpType;

/**
 * A compound operator that the user picks by name, such as a template or a sequence; the default
 * alias gives another name it is found under.
 */
public abstract class SubRoutineOp extends CompoundOp {

	public SubRoutineOp() {
	}

	public SubRoutineOp(String name, OpType type, String defaultAlias) {
		super(name, type);
		setAlias(defaultAlias);
	}
}
