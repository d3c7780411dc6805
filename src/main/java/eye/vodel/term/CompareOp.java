package eye.vodel.term;

import eye.prop.OpType;

/**
 * A sequence operator that compares its first argument with the rest, e.g. "rank w in x, y, z".
 * With no first separator all arguments are alike, as in "odds x, y, z".
 */
public class CompareOp extends SeqOp {

	/** the word after the first argument, e.g. "in", or null */
	public String firstSep;

	public CompareOp(String name, OpType ownType, OpType argType, String synonym) {
		// The vertical label is the name plus " of", e.g. "rank of".
		super(name, ownType, argType, synonym, name + " of");
	}

	@Override
	protected String getSeparator(int index) {
		// Index 1 is the gap after the first argument, as in "rank w in x, y"; the other gaps use
		// the sequence's separator.
		if (index == 1 && firstSep != null) {
			return " " + firstSep + " ";
		}
		return super.getSeparator(index);
	}
}
