package eye.vodel.term;

import eye.prop.OpType;
import eye.swing.Colors;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Operator with a number of similar children, all of the same type
 */
abstract public class AbstractSeqOp extends SubRoutineOp {

	/** this is displayed when a statement is 'nested' enough that it doesn't make sense to write it all on one line */
	public String verticalLabel;

	/** repeating args are all of this type */
	public OpType argType;

	/** usually, 2; i.e, default to a repeating param of 2 */

	public int minArgs = 2;

	public AbstractSeqOp(String name, OpType ownType, OpType argType,
			String defaultAlias, String verticalLabel) {
		super(name, ownType, defaultAlias);
		this.argType = argType;
		setAlias(defaultAlias);
		this.verticalLabel = verticalLabel;
	}

	@Override
	public ValueTermVodel addArg(TermVodel parent, TermVodel after) {
		ValueTermVodel vtm = createChild();
		parent.addAfter(after, vtm);
		checkForVerticalLayout(parent);
		return vtm;
	}

	@Override
	public void checkForVerticalLayout(TermVodel base) {
		// Local terms are always laid out horizontally.
		if (!base.isLocal()) {
			if (base.getChildCount() < 3) {
				base.verticalLayout = false;
			} else if (base.getChildCount() == 3) {
				ArrayList<TermVodel> a = new ArrayList<TermVodel>();
				base.getChildren().dump(a);
				if (a.size() > 6) {
					base.verticalLayout = true;
				} else {
					base.verticalLayout = false;
				}
			} else {
				base.verticalLayout = true;
			}
		} else {
			base.verticalLayout = false;
		}
	}

	/** override if child's op needs to be different (e.g. class ops) */
	public ValueTermVodel createChild() {
		ValueTermVodel vtm = new ValueTermVodel();
		vtm.becomeOp(Ops.getValueFor(argType));
		return vtm;
	}

	@Override
	public boolean isCompatibleSignature(Operator newOp, TermVodel compareNewOp) {
		// The new operator must accept this operator's own type before children are compared.
		if (!newOp.opType.accepts(opType)) {
			return false;
		}
		// With no children there is nothing to keep, so any type-compatible operator fits.
		if (compareNewOp.getChildCount() == 0) {
			return true;
		}
		// Two numeric children can also move to a two-argument template whose arguments are all
		// numeric.
		if (argType == OpType.numOp) {
			if (newOp instanceof TemplateOp) {
				if(compareNewOp.getChildCount() == 2){
					TemplateOp to = (TemplateOp)newOp;
					if(to.childArgs.size() == 2){
						for(TemplateOp.Arg a : to.childArgs){
							if(a.argType != OpType.numOp){
								return false;
							}
						}
						return true;
					}
				}
			}
		}
		//not a template op, so something that can take infinite args must match
		if (!(newOp instanceof AbstractSeqOp)) {
			return false; // must be an AbstractSeqOp
		}
		AbstractSeqOp infixOp = (AbstractSeqOp) newOp;
		// Matching minimums keep the existing children valid under the new operator.
		if (infixOp.minArgs != minArgs) {
			return false; // must have same min args
		}
		OpType firstChildType = compareNewOp.getChild(0).getCurrentType();
		return infixOp.argType.accepts(firstChildType);
	}

	@Override
	public boolean isVarArg() {
		return true;
	}

	@Override
	public boolean matchesAnyChild(OpType check) {
		return argType.accepts(check);
	}

	@Override
	public final void toPrettyString(TermVodel base, String indent, StringBuilder sb, Stack<TermVodel> compare) {
		if (base.verticalLayout
				|| (sb.lastIndexOf(indent) == sb.length() - 1 && base
						.getChildCount() > 2)) { // vertical
			if(TermVodel.USE_HTML_PRETTY_PRINT ){
			Colors.wrap(sb, verticalLabel, Colors.op);
			} else {
				sb.append(verticalLabel);
			}
			indent += "   ";
			for (TermVodel child : base.iter()) {
				sb.append(indent);
				child.toPrettyString(indent, sb, compare);
			}
		} else { // horizontal
			toPrettyHString(base, indent, sb, compare);
		}
	}

	abstract protected void toPrettyHString(TermVodel base, String indent,
			StringBuilder sb, Stack<TermVodel> compare);

	@Override
	public void typeCheck(TermVodel base) {
		for (TermVodel child : base.iter()) {
			child.checkType(argType);
		}
	}

	/**
	 * try to map all children to the correct op subclass. if they cannot be
	 * directly mapped, try to turn them into the arg type; children that
	 * cannot be converted are moved to the clipboard
	 */
	@Override
	protected TermVodel onBecome(TermVodel base) {
		
		// Walks backwards so removing a child does not shift the indexes still to be visited.
		for (int i = base.getChildCount()-1; i >=0 ; i--) {
			TermVodel child = base.getChild(i);
			if (child.op instanceof ValueOp) { // a default child- reallign it
				if (child.accepts(argType)) {
					child.becomeOp(Ops.getValueFor(argType));
				} else { //if not compatible
					child.removeFromParent();
					// Children that cannot hold the argument type go to the clipboard rather than
					// being lost.
					StrategyVodel.get().clipboard.addClip(child);
				}
			} else	if (!(child.op.opType.accepts(argType))) {
				if(child.become(argType) == null){  //if can't
				child.removeFromParent();
				child.strategy.clipboard.addClip(child);
				}
			}
		}
		// Pads with default children so the term always has at least minArgs arguments.
		while(base.getChildCount() < minArgs){
		base.add(createChild());}
		return base;
	}
}
