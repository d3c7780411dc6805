/*
 * A root term that sits at the top of a strategy's term tree, with an operator that marks its
 * role, such as VAR_ROOT, BUY_ROOT or FILTER_ROOT. For a VAR_ROOT root with children, the name and
 * label come from the first child, and a wildcard root reports its first child's type. removeTerm
 * uses the root's operator to decide what removing a child does: swap in an empty value term,
 * detach the child, or kill the whole root.
 */
package eye.vodel.term;

import eye.page.stock.FormulaPage;
import eye.prop.OpType;
import eye.swing.term.widget.RootTermView;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

public class RootTermVodel  extends TermVodel {


	public Vodel what;
	
	
	
	public RootTermVodel() {
		this.op = Ops.VAR_ROOT;
	}
	
	public RootTermVodel(Operator op) {
		this.op = op;
	}

	public RootTermVodel(String name, String label, Vodel what, RootOp op) {
		this.what = what;
		
		setName(name);

		setLabel(label);
		setLocal(false);
		if (what!=null) 
			what.normalize();
		this.op = op;
		assert getName()!=null;
	}


	@Override
	public OpType getCurrentType() {
		if (op.opType==OpType.wildcardOp && getChildCount()>0)
			return getChild(0).getCurrentType();
		return getOpType();
	}


	/** note that "cmp" root change signature, so we start off with the label
	 */
	@Override
	public String getLabel() {
		if (op==Ops.VAR_ROOT && getChildCount()>0) {
			return getChild(0).getName();
		}
		return super.getLabel();
	}
	
	
	@Override
	public String getName() {
		assert isLive() : this+ " should be live";
		// The first child's name is prefixed: a child named x gives the name var-x, while getLabel
		// gives just x.
		if (isLive() && op==Ops.VAR_ROOT && getChildCount()>0) {
			return "var-"+getChild(0).getName();
		}
		return super.getName();
	}
	
	@Override
	public RootTermVodel getRootTerm() {
		return this;
	}

	@Override
	public void kill(boolean timeout) {
		// A failure while preparing the widget is only reported, so super.kill still runs.
		if (getWidget() instanceof RootTermView)
			try {
				((RootTermView) getWidget()).prepareToKill();
			} catch (Throwable bad) {
				Env.adminReport("While killing root var", bad);
			}
		super.kill( timeout );
	}




	@Override
	public TermVodel removeTerm(TermVodel term, boolean value) {
		if (isVarRoot()) {
			// restore non-lazy values before wiping out 'cuz that's what we were displaying
			if (Env.getPage() instanceof FormulaPage && strategy.getRootTerms().size()==1) {
				ValueTermVodel replacement = new ValueTermVodel(term.op.opType);
				term.replaceWith(replacement, true);
				return replacement;
			}
			else {
				term.removeFromParent();
				this.kill(false);
				return null;
			}
		}
		else {
			if (Ops.BUY_ROOT==op || Ops.SELL_ROOT==op) {
				ValueTermVodel replacement = new ValueTermVodel(term.op.opType);
				term.replaceWith(replacement, true);
				return replacement;
			}
			else if (Ops.FILTER_ROOT==op || Ops.WATCHLIST_ROOT==op) {
				// A child at index 0 gets a boolean placeholder and any other index a numeric one;
				// removing index 2 inserts a numOp value term.
				OpType opType = term.getIndex()==0?OpType.boolOp:OpType.numOp;
				TermVodel replacement = new ValueTermVodel(opType);
				term.replaceWith(replacement, value);
				assert replacement.isNailedDown();
				assert !replacement.isLocal();
				checkDead();
				return replacement;
			}
			else if (Ops.CUZ_ROOT==op) {
				// The root itself is returned, since no replacement exists.
				term.removeFromParent();
				return this;
			}
			else {
				throw new UnsupportedOperationException("How did we get hwere with "+op);
			}
		}
	}

}
