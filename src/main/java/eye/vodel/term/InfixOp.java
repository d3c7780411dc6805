/*
 * Sequence operator that prints its children joined by its label, such as "a + b + c". It
 * registers itself with OpService. OR and AND directly under the root stay vertical unless the
 * term is local; other cases use the inherited layout rule. Layout is checked again after each
 * added argument and after onBecome.
 */
package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

/** example: anything + anything1 + ... anything ...*/
public class InfixOp extends AbstractSeqOp {

	public InfixOp(String apiName, OpType ownType, OpType argType,
			String signature, String label, String verticalLabel) {
		super(apiName, ownType, argType, label, verticalLabel);
		setAlias(label);
		this.setSignature(signature);
		OpService.register(this);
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
		//OR and AND are always vertical if parent is root and not local
		if((this==Ops.OR || this == Ops.AND) && base.getParent() instanceof RootTermVodel && !base.isLocal()){
			base.verticalLayout = true;
			return;
		}
		// Inherited rule: under 3 children horizontal, exactly 3 vertical only if the dumped tree
		// holds more than 6 terms, more than 3 vertical.
		super.checkForVerticalLayout(base);
	}

	@Override
	public void toPrettyHString(TermVodel base, String indent, StringBuilder sb,
			Stack<TermVodel> compare) {
		boolean firstTime = true;
		for (TermVodel v : base.iter()) {
			if (firstTime) {
				firstTime = false;
			} else {
				// The label is written only between children, never before the first.
				sb.append(" " + getLabel() + " ");
			}
			v.toPrettyString(indent, sb, compare);
		}
	}
	
	@Override
	final protected TermVodel onBecome(TermVodel base) {
		base = super.onBecome(base);
		// Layout is checked again because onBecome may have removed children or padded them up to
		// minArgs.
		checkForVerticalLayout(base);
		return base;
	}

}
