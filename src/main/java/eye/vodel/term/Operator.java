package eye.vodel.term;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EyeRef;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropMap;
import eye.swing.Colors;
import eye.swing.Sizes;
import eye.util.ExceptionUtil;
import eye.util.HasAliases;
import eye.util.HasType;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.charactoristic.Transformable;

import java.util.Stack;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base for all term operators. Equality is by name alone, and cousins are the same operation
 * retyped for another OpType.
 */
public abstract class Operator extends Prop implements HasAliases, HasType, Cloneable {

	public TemplateOp opWithin, opSince;
	/** older string representation, override that if it works best to transition these to Operators */
	private String signature;
	protected String[] aliases;
	public String syn;
	public Operator  numCousin, dateCousin, boolCousin, wildcardCousin ;
	
	public Operator stringCousin;
	public Transformable<String, TermVodel> toHandle;
	public Boolean mustBeLocal;  // might not use
	public EyeRef example;
	
	/** highlight important ones based on this perceived ordering */
	public int rank;
	
	
	/**
	 * Pads the signature with spaces before escaping, so the " A " and " B " placeholders still
	 * match at the very start or end.
	 */
	public static String createOpSignature( Operator op ) {
		String sig = StringEscapeUtils.escapeHtml4(" "+op.getSignature()+" ");
		
		sig = TermSuggestor.color(sig, " A ", Colors.editorPropRef);
		sig = TermSuggestor.color(sig, " B ", Colors.editorPropRef);
		sig = TermSuggestor.color(sig, "within", Colors.decorative);
		sig = TermSuggestor.color(sig, "since", Colors.decorative);
		
		sig = TermSuggestor.color(sig, "days", Colors.decorative);

		// The label is colored last, after the fixed words, so a label holding "within" or "days"
		// is not colored twice.
		sig = TermSuggestor.color(sig, op.getLabel(), Colors.op);
		
		return "<HTML><FONT>"+ sig+ "</FONT></HTML>";

		
	}


	public Operator() {
	}

	/**
	 * The label drops the last '-' suffix and turns '-' and '_' into spaces, so "cross-over-2"
	 * becomes "cross over".
	 */
	public Operator(String name, OpType type ) {
		super(name, type);
		setName(name);
		this.opType = type;
		
		// set label as same as the name, minus any suffix after a '-'
		String label = name;
		int marker = name.lastIndexOf("-");
		// A '-' at index 0 is not treated as a suffix marker, so such names keep their whole text.
		if (marker>0) label = name.substring(0,marker).replace("-", " ");
		
		setLabel(label.replace("_", " "));
	}


	
	

	public boolean accepts(OpType type) {
		return type.accepts(type);
	}


	public final boolean accepts(TermVodel child) {
		return accepts( child.op.opType );
	}


	public abstract TermVodel addArg(TermVodel left, TermVodel arg);

	/**
	 * Keywords build up as one comma-separated string. Adding the same word twice repeats it.
	 */
	public void addKeyword(String string) {
		if (keywords==null) keywords = string;
		else keywords += ", "+string;
	}

	public void checkForVerticalLayout(TermVodel userTerm) {
		userTerm.verticalLayout = false;
	}




	public Operator copy() {
		try {
			return (Operator) this.clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}


	@Override
	public boolean equals(Object obj) {
		// Two operators with equal names are equal even when their OpTypes differ.
		if (obj instanceof Operator) return ((Operator)obj).getName().equals(getName());
		return super.equals(obj);
	}


	/** (if any)  This might be an alias name, if it is prefer that. */
	@Override
	public String[] getAliases() {
		return aliases;
	}

	
	@SuppressWarnings({ "unchecked", "unlikely-arg-type" })
	public <O extends Operator> O getCousin(OpType lo) {
		switch (lo) {
		case wildcardOp:
			return (O) wildcardCousin;
		case boolOp:
			return (O) boolCousin;
		case numOp:
			return (O) numCousin;
		case dateOp:
			return (O) dateCousin;
		case stringOp:
			return (O) stringCousin;
		default:
			// Only the five typed cousins can be looked up. Any other OpType throws.
			throw new IllegalStateException(lo+"not legal");
		}
	}


	public OpType getCurrentType(TermVodel vodel) {
		return opType;
	}


	/**
	 * A custom handle transform wins only when there is a term to pass it. Otherwise the name is
	 * returned.
	 */
	public String getHandle(TermVodel tV) {
		if (tV!=null && toHandle!=null) return toHandle.transform(tV);
		if ( getLabel()==null ) return getLabel();
		else return getName();
	}


	@Override
	public String getLabel() {
		String label = super.getLabel();
		if (TermVodel.USE_HTML_PRETTY_PRINT)
			return Colors.wrap(label, Colors.op);
		else
			return label;
	}


	public NamedMap<Operator> getNamedMap() {
		if (owner==null) throw new IllegalStateException("how did "+this+" not get included in any named maps?");
		return owner.getMap( opType );
	}
	

	public OpType getReturnType() {
		return opType;
	}




	public String getSignature() {
		if (signature!=null) return signature;
		return getLabel();
	}




	@Override
	public String getToolTip() {
		if (description==null)
			return createOpSignature(this) +" <br>Left click to edit."+
					" <br> Right click for other options";
		else {
			// Only the description text before the first "<h" heading goes into the tooltip.
			String toolTip = StringUtil.substring(description, null, "<h");
			String extra = "";
			if (isInstitutional) {
				if (EqClientAuthService.get().isInstitutional())
					extra = "<h2>Institutional Operator </h2>";
				else
					extra="<h3>Only available for Institutional clients. Please upgrade your membership to gain access </h3>";
			}
			// Descriptions longer than 30 characters are put in a fixed-width div scaled to the
			// display, so they wrap.
			if (toolTip.length()>30) {
				toolTip = "<HTML><div width='"+Sizes.scale(300)+"px'>"+toolTip+extra;
			}
			else {
				toolTip = "<HTML>"+toolTip+extra;
			}
			return toolTip;
		}
	}



	public boolean isCompatibleSignature(Operator target, TermVodel changed) {
		return opType.accepts(target.opType) && changed.isEmpty() ;
	}


	/** would it be AWESOME if this could be more smart - how same, with different currentOp */
	public boolean isCousin(Operator target) {
		assert (wildcardCousin!=null);
		// stringCousin is not counted here, though getCousin can return it.
		return target==wildcardCousin || target==boolCousin || target==numCousin || target==dateCousin;
	}



	/**
	 * A null mustBeLocal means no constraint, so local is allowed. Only an explicit FALSE forbids
	 * it.
	 */
	public boolean isLocalAllowed() {
		return mustBeLocal!=Boolean.FALSE;
	}
	public boolean isLocalForbidden() {
		return mustBeLocal==Boolean.FALSE;
	}


	public boolean isUserOp() {
		// Value placeholders, roots and the shared PLACEHOLDER are not user-chosen operators.
		return ! (this instanceof ValueOp || this instanceof RootOp || this==Ops.PLACEHOLDER);
	}


	public boolean isVarArg() {
		return false;  // TODO implememnt
	}


	public boolean isWild() {
		return this.opType==OpType.wildcardOp;
	}


	/**
	 *  may update label
	 */
	@SuppressWarnings("unchecked")
	public <O extends Operator> O label(String label) {
		setLabel(label);
		return (O)this;
	}


	/** see if a child exists with this optype input return */
	public abstract boolean matchesAnyChild(OpType optype);


	public void setAlias(String string) {
		if (string!=null) {
			syn = string;
			// Splits on commas with any spaces around them, so "a , b" gives ["a","b"].
			aliases = string.split(" *, *");
		}
	}


	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	@Override
	public String toHtml() {
		return getToolTip();
	}


	@Override
	public void toPrettyString(String prefix, StringBuilder sb) {
		sb.append(StringUtil.pad(getName(), 20)+StringUtil.pad(opType.toString(),20));
	}


	public abstract void toPrettyString(TermVodel tV, String prefix, StringBuilder sb, Stack<TermVodel> nestedVars);




	@Override
	public String toString() {
		if (getSignature()==null) return getName();
		return getSignature();
	}


	/** return something readable describing the args and kids. Only useful for Debugging.  */
	public abstract String toString(TermVodel vodel);


	/**
	 * look through the current children to see if they are compatible with this v term
	 *  The arguments are coerced to match the op, but it leaves the vterm intact
	 *  TODO scan for invalid class casting errors as well? */
	public abstract void typeCheck(TermVodel vodel);

	
	/**
	 * checks that the term is using this op
	 */
	public boolean verify(TermVodel vodel) {
		assert vodel.op==this;
		return true;
	}


	@Override
	protected String getTypeSuffix() {
		return "Op";
	}


	/** allows ops to set/morph during declarations. By default just returns input param*/
	protected TermVodel onBecome(TermVodel base) {
		return base;
	}




	/**
	 * A typed cousin whose wildcardCousin points elsewhere stays out of allProps, so each
	 * operation is listed there once, through its wildcard.
	 */
	@Override
	protected void setOwner(PropMap newOwner) {
		if (wildcardCousin==null || wildcardCousin==this)
			newOwner.allProps.put(this);
		switch (opType) {
		case wildcardOp:
			// A wildcard only fills a typed map when no typed cousin exists to take that slot.
			if (numCousin==null)
				newOwner.numProps.put(this);
			if (boolCousin==null)
				newOwner.boolProps.put(this);
			if (dateCousin==null)
				newOwner.dateProps.put(this);
			break;
		case boolOp:
			newOwner.boolProps.put(this);
			break;
		case numOp:
			newOwner.numProps.put(this);
			break;
		case dateOp:
			newOwner.dateProps.put(this);
			break;
		default:
			break;
		}
	}


	/**
	 * Order matters. onBecome may swap the term, the op is set before layout and verify read it,
	 * and locality is forced before normalization.
	 */
	final TermVodel become(TermVodel vodel) {
		TermVodel me = onBecome(vodel);
		me.op = this;
		checkForVerticalLayout(me);
		verify(me);
		// A null mustBeLocal leaves the term's locality as it was.
		if (mustBeLocal!=null)
			me.setLocal(mustBeLocal);
		if (me.isNormalized())
			me.normalize();
		return me;
	}




}
