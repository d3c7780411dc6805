/*
 * Represents a literal value term. It takes no children, so addArg throws and matchesAnyChild is
 * always false. It renders the term's formatted value, wrapped in the value's color when HTML
 * printing is on. Its type check does nothing. Becoming a value turns any term into a
 * ValueTermVodel, keeping the term when it already is one.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.swing.Colors;

import java.awt.Color;
import java.util.Stack;

public class ValueOp extends Operator {

	public ValueOp() {
		// Uses "x" as the signature.
		setSignature("x");
	}


	@Override
	public TermVodel addArg(TermVodel term, TermVodel child) {
		throw new IllegalStateException(
				"Value ops may not add  children, so how did I get here?");
	}

	@Override
	public boolean matchesAnyChild(OpType opType) {
		return false;
	}

	@Override
	public void toPrettyString(TermVodel term, String indent, StringBuilder sb,
			Stack<TermVodel> varsSeen) {
		sb.append(toString(term));
	}

	@Override
	public String toString(TermVodel term) {
		// Every term of this operator must be a ValueTermVodel, as verify also asserts.
		ValueTermVodel valueTerm = (ValueTermVodel) term;
		if (TermVodel.USE_HTML_PRETTY_PRINT) {
			Object val = valueTerm.getValue();
			Color c = Colors.getValueColor(val);
			return Colors.wrap(valueTerm.getFormattedValue(),
					c);
		} else {
			return valueTerm.getFormattedValue();
		}
	}

	@Override
	public void typeCheck(TermVodel term) {
	}
	@Override
	public boolean verify(TermVodel term) {
		super.verify(term);
		assert term instanceof ValueTermVodel;
		return true;
	}
	/**
	 * Replaces the target with a value term unless it already is one.
	 */
	@Override
	protected TermVodel onBecome(TermVodel target) {
		if (target instanceof ValueTermVodel) {
			return target;
		}
		ValueTermVodel ntarget = new ValueTermVodel();
		// Swaps the new value term into the old term's place and returns it, so callers must use
		// the returned term.
		target.replaceWith(ntarget, true);
		return ntarget;
	}
}
