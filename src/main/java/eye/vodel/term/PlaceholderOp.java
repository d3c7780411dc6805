package eye.vodel.term;

import eye.prop.OpType;

/**
 * A sequence operator that stands in for an operator still to be chosen; its button takes input
 * like a value does. Choice operators are placeholders too: a run puts each of their arguments in
 * their place.
 */
public class PlaceholderOp extends SeqOp {

	public PlaceholderOp(String name, OpType ownType, OpType argType,
			String defaultAlias, String verticalLabel) {
		// The default alias and vertical label go straight to SeqOp.
		super(name, ownType, argType, defaultAlias, verticalLabel);
	}
}
