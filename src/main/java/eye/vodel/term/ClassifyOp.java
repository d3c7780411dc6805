package eye.vodel.term;

import eye.prop.OpType;
import eye.vodel.Vodel;

import java.util.List;
import java.util.Stack;

/**
 * User defined classifications that mask values Also accepts falls back to
 * accept strings to allow unconstrained text select
 */

public class ClassifyOp extends AbstractSeqOp implements ValueFormatter<ClassifyCode> {

	public ClassifyOp(String name, OpType ownType, OpType argType, String defaultAlias, String verticalLabel) {
		super(name, ownType, argType, defaultAlias, verticalLabel);
		// One classification is enough, so onBecome pads an empty term to a single child rather
		// than two.
		minArgs = 1;
		OpService.register(this);
	}

	@Override
	public void addSuggestions(@SuppressWarnings("rawtypes") List suggestions,
			String filter) {
		ClassifyService.get().addSuggestions(suggestions, filter);
	}

	@Override
	public void checkForVerticalLayout(TermVodel base) {
		// Unlike the inherited rule, which needs three or more children, two children already
		// switch a non-local term to vertical.
		if(!base.isLocal() && base.getChildCount() > 1 ){
			base.verticalLayout = true;
		} else {
			base.verticalLayout = false;
		}	
	}

	@Override
	public ValueTermVodel createChild() {
		ValueTermVodel vtm = super.createChild();
		vtm.codedFormatter = this;
		return vtm;
	}
	@Override
	public ClassifyCode get(Object v) {
		return ClassifyService.get().get(v);
	}

	public String getSep() {
		return "as";
	}

	@Override
	public boolean handles(Object value) {
		// Accepts any value, so unconstrained text falls through to ClassifyService.
		return true;
	}

	@Override
	public List<ClassifyCode> parse(String userInput) {
		return ClassifyService.get().parse(userInput, true);
	}

	@Override
	protected TermVodel onBecome(TermVodel base) {
		//need to ensure we are using the classify value formatter vs. cannonical
		
		base = super.onBecome(base);
		// super.onBecome can give existing children a plain value op, so every ValueTermVodel
		// child, old or new, is pointed back at this formatter.
		for (int i = base.getChildCount()-1; i >=0 ; i--) {
			TermVodel child = base.getChild(i);
			if(child instanceof ValueTermVodel){
				((ValueTermVodel)child).codedFormatter = this;
			}
		}
		return base;
	}

	@Override
	protected void toPrettyHString(TermVodel base, String indent, StringBuilder sb,
			Stack<TermVodel> compare) {
		// For label "classify" and children a and b this writes "classify a or b".
		sb.append(getLabel() + " ");
		boolean firstTime = true;
		for (Vodel v : base) {
			if (firstTime) {
				firstTime = false;
			} else {
				sb.append(" or ");
			}
			v.toPrettyString(indent, sb);
		}
	}

}
