package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

/**
 * The operator of a root term: a category such as buy rules, sell rules, a filter or a variable,
 * whose clauses are the root's children. Filter and watch list roots take a true/false clause
 * first and numbers after it; other roots take clauses of their own type.
 */
public class RootOp extends Operator {

	public RootOp(String name, OpType type, String label) {
		super(name, type);
		setLabel(label);
	}

	/** adds an empty clause of the type expected there, after the given one */
	@Override
	public TermVodel addArg(TermVodel root, TermVodel after) {
		// A null after puts the clause first; otherwise it goes right after, so index is its new
		// position.
		int index = after == null ? 0 : after.getIndex() + 1;
		ValueTermVodel clause = new ValueTermVodel(getArgType(index));
		root.addAfter(after, clause);
		return clause;
	}

	/** the type a clause must have at that position */
	public OpType getArgType(int index) {
		if (this == Ops.FILTER_ROOT || this == Ops.WATCHLIST_ROOT) {
			// Under a filter root, clause 0 must be true/false and clauses 1 and on numbers.
			return index == 0 ? OpType.boolOp : OpType.numOp;
		}
		return opType;
	}

	@Override
	public boolean matchesAnyChild(OpType check) {
		if (this == Ops.FILTER_ROOT || this == Ops.WATCHLIST_ROOT) {
			// Both types are possible under these roots, so either is accepted.
			return OpType.boolOp.accepts(check) || OpType.numOp.accepts(check);
		}
		return opType.accepts(check);
	}

	/** the label, then each clause on a line of its own */
	@Override
	public void toPrettyString(TermVodel root, String prefix, StringBuilder sb,
			Stack<TermVodel> nestedVars) {
		sb.append(getLabel());
		// Each level adds three spaces.
		String indent = prefix + "   ";
		for (TermVodel clause : root.iter()) {
			sb.append(indent);
			clause.toPrettyString(indent, sb, nestedVars);
		}
	}

	@Override
	public String toString(TermVodel root) {
		StringBuilder sb = new StringBuilder(getName()).append(":");
		for (TermVodel clause : root.iter()) {
			sb.append(" ").append(clause.getHandle());
		}
		return sb.toString();
	}

	@Override
	public void typeCheck(TermVodel root) {
		// Checked by position, so moving a clause can change the type it must have.
		for (int i = 0; i < root.getChildCount(); i++) {
			TermVodel clause = root.getChild(i);
			clause.checkType(getArgType(i));
		}
	}
}
