/*
 * Holds one literal-like value inside an expression tree (a number, date, string, boolean, Prop,
 * another TermVodel, or a coded value) together with its display text. User input enters through
 * callSetValue or populateUserValue and is parsed by ValueParserService or TermParserService. The
 * result either stays here via setValue or turns this term into something else: an operator
 * expression via convertToExpr, a parsed term put in its place via replaceWith, or extra siblings
 * under the parent for multi-valued coded input. setValue sends a value to setCodedValue when
 * codedFormatter handles it, and to doSetValue otherwise, which type-checks it against the term's
 * op type. Each setValue that changes the value fires a ValueChangeEvent, and its fire flag
 * decides whether the term also becomes dirty.
 */
package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.util.DataEntryException;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.charactoristic.HasValue;
import eye.util.logging.Log;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.term.userparser.TermParserService;
import eye.vodel.term.userparser.ValueParserService;

import java.util.Date;
import java.util.List;

public class ValueTermVodel extends TermVodel implements HasValue<Object> {

    /**
     * The stored value; null means empty for isEmpty and is rejected by validate. Coded input is
     * kept here as a ValueFormatter.CodedValue, not as the raw value.
     */
    private Object value;

    /**
     * Display text, filled in before value is assigned; setValue asserts it is non-null whenever
     * value is non-null, and getHandle skips it when it starts with "<HTML>".
     */
    private String formattedValue;

    /**
     * Reset to null by every setValue; convertToExpr checks it after replaceWith and, if the
     * clipboard gives it up, appends it to the new expression.
     */
    public TermVodel replaced;
    /**
     * Actual type of the last value accepted by typeCheck; setCodedValue does not update it.
     */
    public OpType current;
    /**
     * When set and it handles a value or handle, setValue and callSetValue take the coded path
     * instead of normal parsing.
     */
    public ValueFormatter codedFormatter;



    /**
     * Starts with the wildcard cousin of the VALUE operator and no value.
     */
    public ValueTermVodel() {
        super(Ops.VALUE.wildcardCousin);
    }
    
    /**
     * fire is false, so the term is not marked dirty, though a ValueChangeEvent still fires.
     */
    public ValueTermVodel(Object value) {
        this();
        setValue(value, false);
    }

    public ValueTermVodel(OpType op) {
        super(Ops.VALUE.getCousin(op));

    }

    /**
     * The op cousin fixes which value types typeCheck will accept.
     */
    public ValueTermVodel(OpType op, Object value) {
        super(Ops.VALUE.getCousin(op));
        setValue(value, false);

    }

    /**
     * The text goes through populateUserValue, but its return is dropped, so if parsing yields a
     * detached term or an operator, this term keeps no value.
     */
    public ValueTermVodel(OpType op, String value) {
        super(Ops.VALUE.getCousin(op));
        populateUserValue(value);

    }

    public ValueTermVodel(String handle) {
        this(OpType.wildcardOp, handle);

    }

    /**
     * Requires the value to be a TermVodel, else the cast throws. When that term has a non-root
     * parent, this term's parent swaps it in for this term in its child list; otherwise this term
     * is replaced by it directly.
     */
    public void callInline() {
        takeSnapshot();
        TermVodel me = (TermVodel) getValue();
        TermVodel parent = (TermVodel) me.getParent();
        boolean usableParent = parent != null && !parent.isRootTerm();
        if (usableParent) {
            // fix my children
            getParent().getChildren().swapRemote(this, me);

        } else {
            replaceWith(me, false);
        }
    }

    /**
     * Strings take the String overload, which handles its own snapshot; anything else is
     * snapshotted and resolved by populateUserValue, returning whichever term now stands in this
     * one's place.
     */
    @Override
    public TermVodel callSetValue(Object value) {
        if (value instanceof String) {
            return callSetValue((String) value);
        }
        takeSnapshot();
        return populateUserValue(value);
    }

    /**
     * User set the value of a string, try to make sense of it, groking as to numbers, dates, lids, pids and
     * expressions
     */
    public TermVodel callSetValue(String handle) {
        // Checked before the snapshot because callSetCodedValue takes its own.
        if (codedFormatter != null && codedFormatter.handles(handle)) {
            return callSetCodedValue(handle);
        }

        takeSnapshot();

        // Callers must pass trimmed text.
        assert handle== null || handle.equals(handle.trim());

        TermVodel result;

        // this ONLY should fire if numOp or stringOp since other types are stricter
        if (getOpType() != OpType.dateOp && TermParserService.isExpr(handle)) { 

            // hmm do we want to lock this here? what if
            // its one we do not know how to create.
            result = TermParserService.parse(handle);

            if (result == null) {
                // no hint was given, punt
                return this;
            }

            // Only a term with a parent has the parsed expression put into the tree:
            // maybeRewriteInfix may fold it into the parent, which is then returned without
            // becomeDirty; otherwise the result replaces this term. Without a parent the result is
            // returned and this term is left unchanged.
            TermVodel parent = getParent();
            if (parent != null) {
                if (maybeRewriteInfix(result)) {
                    return parent;
                } else {
                    replaceWith(result, true);
                }
            }

            assert result.op != null;
        } else {

            // Text naming an operator turns this term into that operator's expression.
            TermVodel opvodel = checkForOp(handle);
            if (opvodel != null) {
                // end up changing the actual op
                result = opvodel;
            } else {

                Object value = ValueParserService.get().parseValue(this, handle);
                // The parser can return an Operator; its name is fed back through this method as
                // text, taking a fresh snapshot.
                if (value instanceof Operator) {
                    return callSetValue(((Operator) value).getName());
                }

                // A detached parsed term replaces this one, while a term already in a tree is held
                // as a reference value instead.
                if (value instanceof TermVodel) {
                    TermVodel vodel = (TermVodel) value;
                    if (vodel.getParent() == null) {
                        replaceWith(result = vodel, true);
                    } else {
                        setValue(value, true);
                        result = this;
                    }

                } else {
                    result = populateUserValue(value);
                }
            }

        }
        becomeDirty();
        return result;

    }



    /**
     * typeCheck throws before any field changes, so a rejected value leaves value, formattedValue
     * and current as they were. The display text depends on the type; for example, a Number goes
     * through NumberUtil.formatWithUnits on its double value.
     */
    public void doSetValue(Object value) {
        OpType actualType = getValueType(value);
        typeCheck(actualType, value);

        if (value == null) {
            setFormattedValue(null);
        } else if (value instanceof Number) {
            setFormattedValue(NumberUtil.formatWithUnits(((Number) value).doubleValue()));

        } else if (value instanceof Prop) {
            setFormattedValue(((Prop) value).getFormattedValue());

        } else if (value instanceof TermVodel) {
            // A term held as a value is shown by its simple name.
            setFormattedValue(((TermVodel) value).getSimpleName());

        } else if (value instanceof Boolean) {
            setFormattedValue(value.toString());

        } else if (value instanceof Date) {
            setFormattedValue(DateUtil.displayFormat.format(value));

        } else if (value instanceof String) {
            setFormattedValue((String) value);

        } else {
            throw new IllegalStateException("We do not currently support type " + value);
        }

        this.value = value;
    }

    /**
     * Falls back to the declared op type until a value has passed typeCheck; getValueType uses it
     * when one term holds another.
     */
    public OpType getCurrentType() {
    	if (current != null) {
    		return current;
    	} else {
    		return getOpType();
    	}
	}

	/**
     * human readable value for the term
     */
    public String getFormattedValue() {
        return formattedValue;

    }

    @Override
    public String getHandle() {
        try {
            if (!isLocal()) {
                if (getName() != null) {
                    return getName();
                }
            }

            if (getValue() != null) {
                if (formattedValue != null && !formattedValue.startsWith("<HTML>")) {
                    return formattedValue;
                } else {
                    return value.toString();
                }
            } else if (!isNormalized()) {
                return "?";
            } else if (getParent() == null) {
                return "orphaned value term";

            }
            return "argument " + (getIndex() + 1) + " of " + getParent().getHandle();
        } catch (Exception e) {
            ServiceEnv.report(e);
            return "ERROR";
        }

    }

    @Override
    public TermVodel getParent() {
        return (TermVodel) super.getParent();
    }

    /**
     * The superclass tooltip wins when non-null. The ValueTermVodel test must precede the
     * TermVodel test, because the subclass would otherwise get the pretty string instead of its
     * formatted value.
     */
    public String getToolTip() {

        String result = super.getToolTip();
        if (result == null) {
            if (value instanceof Prop) {
                return ((Prop) value).getToolTip();
            } else if (value instanceof ValueTermVodel) {
                return ((ValueTermVodel) value).getFormattedValue();
            } else if (value instanceof TermVodel) {
                return ((TermVodel) value).toPrettyString();
            } else if (value instanceof ValueFormatter.CodedValue) {
                return ((ValueFormatter.CodedValue) value).getDescription();
            }
        }

        return result;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Dates use the edit format rather than the display format. Strings known to the coded
     * formatter show their label, Operators (which are Props) show the display text, import props
     * are prefixed with "import ", and other props show their name, not their label. A stored
     * CodedValue falls through to the display text, which is its label.
     */
    public String getValueToEdit() {
        Object v2 = getValue();
        if (v2 instanceof Date) {
            return DateUtil.editFormat.format(v2);
        }
        if (v2 instanceof String) {
            if (codedFormatter != null) {
                ValueFormatter.CodedValue val = codedFormatter.get(v2);
                if (val != null) {
                    return val.getLabel();
                }
            }
            return (String) v2;
        }
        if (v2 instanceof Prop) {
            Prop p = (Prop) v2;
            if (v2 instanceof Operator) {
                return getFormattedValue();
            } else {
                if (p.isImport()) {
                    return "import " + p.getLabel();
                }
                return p.getName();
            }
        }
        return getFormattedValue();
    }

    @Override
    public boolean isEmpty() {
        return value == null;
    }

    /**
     * Unlike populateUserValue, this only parses and sets with firing: there is no replacement or
     * conversion, and an Operator result would trip setValue's assertion.
     */
    public void populate(String handle) {
        setValue(ValueParserService.get().parseValue(this, handle), true);
    }

    /**
     * User has now presented something for us to chew on
     */
    public TermVodel populateUserValue(Object value) {
        // help nail down values
        if (value instanceof String) {
            value = ValueParserService.get().parseValue(this, (String) value);
            assert !(value instanceof ValueFormatter.CodedValue); // should be filtered out
        } else if (value instanceof EyeRef) {
            value = ImportProp.importRef((EyeRef) value);
        } else if (value instanceof ClassifyCode) {
            ValueParserService vps = ValueParserService.get();
            value = vps.checkForClassify(((ClassifyCode) value).getName());
        }

        // A number given to a boolean term becomes a greater-than expression whose first child
        // receives the number; the cast assumes that child is a ValueTermVodel.
        if (getValueType(value) == OpType.numOp && getOpType() == OpType.boolOp) {
            TermVodel t2 = convertToExpr(Ops.GREATER_THAN, false);
            ValueTermVodel kid1 = (ValueTermVodel) t2.getChild(0);
            kid1.populateUserValue(value);
            return t2;
        }

        // setting it to a new term?
        if (value instanceof TermVodel && ((TermVodel) value).getParent() == null) {
            TermVodel tvodel = (TermVodel) value;
            if (getParent() != null) {

                String name = null;
                if (isNailedDown()) {
                    name = getName();
                }

                replaceWith(tvodel, true);

                if (name != null) {
                    assert name.equals(tvodel.getName()) : tvodel + " should have name " + name;
                }

            }
            return tvodel;

        } else if (value instanceof Operator) {
            return convertToExpr((Operator) value, false);
        }

        setValue(value, true);
        return this;
    }

    /**
     * Same as populate, but the caller chooses whether the change marks the term dirty.
     */
    public void populateValue(String handle, boolean fire) {
        setValue(ValueParserService.get().parseValue(this, handle), fire);
    }

    /**
     * An existing value the new formatter handles is re-stored as a coded value, without firing an
     * event.
     */
    public void setCodedFormatter(ValueFormatter formatter) {
        this.codedFormatter = formatter;
        if (formatter != null && getValue() != null) {
            if (formatter.handles(getValue())) {
                setCodedValue(getValue());
            }
        }

    }

    /**
     * Plain assignment; no event and no dirty mark.
     */
    public void setFormattedValue(String formattedValue2) {
        formattedValue = formattedValue2;

    }

    /**
     * Fires an update and knows if this is a UI side set, which we do not want to mark as dirty
     */
    public void setValue(Object value, boolean fire) {
        replaced = null;
        // The check is by reference: the same object causes no event and no dirty mark, while an
        // equal but distinct object still goes through.
        if (value == this.value) {
            return;
        }
        if (codedFormatter != null && value != null && codedFormatter.handles(value)) {
            setCodedValue(value);
        } else {

            assert !(value instanceof Operator);
            doSetValue(value);
        }

        assert this.value == null || formattedValue != null : value + " of type "
                + value.getClass().getSimpleName() + "  should not have a null formatted value";
        // The event fires whether or not fire is set, carrying the flag; only a fired set marks
        // the term dirty.
        new ValueChangeEvent(fire).fireOn(this);

        if (fire) {
            becomeDirty();
        }

    }

    @Override
    public String toString() {
        return getHandle();
    }

    /**
     * Returns null when the term can be saved and a message otherwise. Institutional props are
     * refused unless AuthService reports an institutional account.
     */
    @Override
    public String validate() {
        if (getValue() == null) {
            return "<HTML> You cannot have <b color='red'>?</b>s when saving.   "
                    + "You need to specify the value of " + getHandle();
        }

        if (getValue() instanceof Prop) {
            Prop prop = (Prop) getValue();
            if (prop.isInstitutional && !AuthService.get().isInstitutional()) {

                return "Cannot use " + prop + " as you are not an institutional level member."
                        + " Please upgrade your account to get access";
            }
        }

        return null;
    }
    // bool and num can now have a mix of operators
    protected void checkCanReplace(Operator newOp) {

        if (getOpType() == OpType.boolOp && newOp.opType == OpType.numOp) {
            return;
        }

        super.checkCanReplace(newOp);
    };
    
    @Override
    final protected TermVodel convertToExpr(Operator newOp, boolean becomeDirty) {

        checkCanReplace(newOp);

        takeSnapshot();
        TermVodel term = new TermVodel();
        term.op = newOp;

        if (getValue() != null) {
        	if (getValue() instanceof ValueFormatter.CodedValue) {
	        	term.add(new ValueTermVodel());
        	} else {
        		term.add(new ValueTermVodel(getValue()));
        	}
        }

        if (isNormalized()) {
            term.becomeOp(newOp);
            // this MUST be quieter or it thinks it needs to re-normalize
            replaceWith(term, true);

            // If the clipboard releases the replaced term, it becomes an extra child of the new
            // expression and the reference is dropped.
            if (replaced != null) {
                if (strategy.clipboard.removeClip(replaced)) {
                    // burn your bridges
                    term.add(replaced);
                    replaced = null;

                }
            }

        }
        return term;
    }

    /**
     * Fills in both the formattedValue and the value, without firing anything
     */
    protected void setCodedValue(Object value) {
        ValueFormatter.CodedValue cval;
        
        if (!codedFormatter.handles(value)) {
        	Log.warning(value + " should not be given to " + getHandle());
        	doSetValue(value);
        	return;
        }
        
        if (value instanceof ValueFormatter.CodedValue) {
            cval = (ValueFormatter.CodedValue) value;
        } else {
            cval = codedFormatter.get(value);
            if (cval == null) {
                Env.report("Sorry, cannot set " + getHandle() + " to " + ObjectUtil.format(value));
                doSetValue(null);
                return;
            }
        }
        formattedValue = cval.getLabel();
        this.value = cval;

        assert formattedValue != null;
    }

    /**
     * Parses the text with the coded formatter; any values after the first are added as new siblings
     */
    private TermVodel callSetCodedValue(String handle) {
        takeSnapshot();

        List values = codedFormatter.parse(handle);
        if (values == null || values.size() == 0) {
            throw new UserException("<HTML>Cannot encode <b>" + handle + "</b>", true);
        }

        setValue(values.get(0), true);
        if (values.size() > 1) {

            // asked for SETFLAG(x,y), so we need a third child to add in
            // we do not know if the parent will allow more than 2
            TermVodel parent = getParent();
            assert parent.op instanceof ClassifyOp;

            boolean first = true;

            for (Object c : values) {
                if (first) {
                    first = false;
                } else {

                    ValueTermVodel vodel = new ValueTermVodel();
                    vodel.codedFormatter = codedFormatter;
                    vodel.setCodedValue(c);
                    parent.add(vodel);
                }
            }

            return parent;

        } else {
            return this;
        }
    }

    /**
     * Check the user value with the op library and turn into an op term if possible
     */
    private TermVodel checkForOp(String handle) {
        // Returns null when the text is not an operator. Typing the parent's own infix operator
        // inside a child, e.g. "+" under a "+" term, inserts a new child after this one,
        // renormalizes, and returns the re-read parent. Any other operator converts this term into
        // an expression.
        Operator op = TermParserService.getOp(handle);
        TermVodel result = null;
        if (op != null) {
            TermVodel parent = getParent();

            if (parent != null && op == parent.op && op instanceof InfixOp) {
                // a = b + FUBAR
                parent.addAfter(this, ((InfixOp) op).createChild());
                parent.normalize();
                result = getParent();
            } else {
                result = convertToExpr(op, false);
            }
        }
        return result;

    }
    
    /**
     * Maps a value to the op type it satisfies: null is wildcard, a Prop reports its own type, and
     * a term reports its current type. Types outside the listed ones throw IllegalStateException.
     */
    private OpType getValueType(Object value) {
        if (value == null) {
            return OpType.wildcardOp;
        }
        if (value instanceof Number) {
            return OpType.numOp;
        }
        if (value instanceof Prop) {
            return ((Prop) value).opType;
        }
        if (value instanceof TermVodel) {
            return ((TermVodel) value).getCurrentType();
        }
        if (value instanceof Boolean) {
            return OpType.boolOp;
        }
        if (value instanceof Date) {
            return OpType.dateOp;
        }

        if (value instanceof String) {
            return OpType.stringOp;
        }

        throw new IllegalStateException("We do not currently support type " + value + " of type "
                + value.getClass().getSimpleName());
    }

    /**
     * A term in the message is shown by its handle, anything else by its string form; current is
     * recorded only after the check passes.
     */
    private void typeCheck(OpType actual, Object alien) {
        if (!getOpType().accepts(actual)) {
            String alienMsg = alien instanceof TermVodel ? ((TermVodel) alien).getHandle() : "" + alien;
            throw new DataEntryException(alienMsg + " should be a  " + getOpType().getLabel() + " not a " + actual.getLabel());
        }
        current = actual;
    }

}
