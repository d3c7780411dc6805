package eye.vodel.term;

import eye.prop.OpType;

/**
 * A choice among the listed arguments, e.g. "choose one of x, y, z"; a run tries each of them.
 */
public class SeqChoiceOp extends PlaceholderOp implements IsChoice {

	/**
	 * Unlike SeqOp, this constructor does not register the operator with OpService.
	 */
	public SeqChoiceOp(String name, OpType ownType, OpType argType,
			String defaultAlias, String verticalLabel) {
		super(name, ownType, argType, defaultAlias, verticalLabel);
	}
}
