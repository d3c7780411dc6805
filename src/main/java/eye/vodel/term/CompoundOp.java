package eye.vodel.term;

import eye.prop.OpType;

/**
 * An operator whose term has argument children, as opposed to value leaves and roots. The term
 * parser binds these to the tokens around them.
 */
public abstract class CompoundOp extends Operator {

	public CompoundOp() {
	}

	public CompoundOp(String name, OpType type) {
		super(name, type);
	}

	/** the name and the handles of the arguments, e.g. "average(x, y)"; for debugging */
	@Override
	public String toString(TermVodel vodel) {
		StringBuilder sb = new StringBuilder(getName()).append("(");
		boolean first = true;
		for (TermVodel child : vodel.iter()) {
			// A term with no arguments gives "name()".
			if (!first) {
				sb.append(", ");
			}
			first = false;
			// Handles only, so nested terms are not written out.
			sb.append(child.getHandle());
		}
		return sb.append(")").toString();
	}
}
