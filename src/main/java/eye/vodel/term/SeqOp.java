package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

/**
 * A named operator over a list of arguments of one type, written "label x, y, z". An optional
 * leading separator follows the label and an optional middle separator replaces the commas, so
 * "value-else" reads "value of x else y".
 */
public class SeqOp extends AbstractSeqOp {

	/** words between the label and the first argument, or null */
	public String leadingSep;

	/** words between two arguments, or null for a comma */
	public String middleSep;

	public SeqOp(String name, OpType ownType, OpType argType,
			String defaultAlias, String verticalLabel) {
		super(name, ownType, argType, defaultAlias, verticalLabel);
		// Registers during construction, so a subclass instance is registered before its own
		// constructor body has run.
		OpService.register(this);
	}

	@Override
	protected void toPrettyHString(TermVodel base, String indent,
			StringBuilder sb, Stack<TermVodel> compare) {
		sb.append(getLabel());
		// A blank leading separator adds nothing, not even a space.
		if (leadingSep != null && leadingSep.trim().length() > 0) {
			sb.append(" " + leadingSep.trim());
		}
		boolean first = true;
		for (TermVodel v : base.iter()) {
			if (first) {
				first = false;
				// Only the first argument gets a bare space. Later ones get getSeparator, so label
				// "value", leadingSep "of" and middleSep "else" over x, y give "value of x else
				// y".
				sb.append(" ");
			} else {
				sb.append(getSeparator(v.getIndex()));
			}
			v.toPrettyString(indent, sb, compare);
		}
	}

	/** what goes before the argument at index, which is never the first */
	protected String getSeparator(int index) {
		// A middle separator of only whitespace falls back to the comma.
		if (middleSep != null && middleSep.trim().length() > 0) {
			return " " + middleSep.trim() + " ";
		}
		return ", ";
	}
}
