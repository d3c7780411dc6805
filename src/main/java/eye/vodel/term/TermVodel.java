package eye.vodel.term;

import eye.EyeConstants;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.StrackPage;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.AuthService;
import eye.swing.SwingRenderingService;
import eye.util.DataEntryException;
import eye.util.Namable;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.naming.TermNamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Represents a node in the expression parse tree.
 * 
 */
public class TermVodel extends Vodel implements ValueChangeEvent.HasValueChangeHandlers
{
  /**
   * Shared across all terms; endNormalize copies it into each child's startCol.
   */
  public static int startColCount;
  public static boolean USE_HTML_PRETTY_PRINT = false;

  public Operator op;

  public int startCol;
  public int depth;
  public StrategyVodel strategy;
  public String errorMessage;
  public boolean verticalLayout;

  /**
   * Only setNailedDown changes it; stealName moves the flag from the old term to the new one, so
   * only one of them keeps it.
   */
  private boolean nailedDownVar; // means cannot be deleted from IDE and always
  // has the same name, does NOT affect isSystem
  // flag
  public boolean readOnlyVar;

  public boolean special;

  public TermVodel()
  {
    // Terms start local (unnamed); callRename, callPlotVar and ensurePublicName are what make them
    // non-local.
    setLocal(true);
  }

  public TermVodel(Operator op)
  {
    this();
    assert op != null;

    // Value terms and value ops must go together: a ValueTermVodel needs an op related to
    // Ops.VALUE, and any other term must not have one.
    assert (this instanceof ValueTermVodel == Ops.VALUE.isCousin(op));

    // becomeOp returns whatever newOp.become gives back, but that result is dropped here, so the
    // constructor expects op to set up this same object.
    becomeOp(op);
  }

  public static void checkName(String varName)
  {
    // A name held by a term outside the current page is taken back from it; a name used on the
    // page, or by any vodel that is not a term, is rejected.
    if (Env.get(varName) != null)
    {
      Vodel vodel = Env.get(varName);
      if (vodel.isDescendantOf(Env.getPage()) || !(vodel instanceof TermVodel))
        throw new DataEntryException("'" + varName
            + "' is already used, so please pick a different name");
      vodel.setName(null);
    }

    // Only the base name is checked, so prefixes such as "plot_" or "detail_" and suffixes such as
    // "-score" do not count against the pattern.
    if (!TermInfo.var.matches(getBaseName(varName)))
      throw new DataEntryException(
          "Variables must start with a lower case letter and may contain "
              + "only letters, numbers, or underscores, so " + varName
              + " is not legal");
  }

  public static String formatName(String varName)
  {
    if (varName == null)
      return null;

    // Only the four-character prefix is cut off, so "p-d_x" becomes "plot-detail_x".
    if (varName.startsWith("p-d_"))
      varName = "plot-detail_" + varName.substring("p_t_".length());

    // Spaces become underscores, so "my var" is stored as "my_var".
    return varName.replace(" ", "_");
  }

  public static String formatValue(String varName, Object value)
  {
    String text = ObjectUtil.format(value);

    String unit = getUnit(varName);
    // The unit is a pattern where X marks the value, so "X%" with 12 gives "12%".
    if (unit != null)
      text = unit.replace("X", text);

    return text;
  }

  public static String getBaseName(String s)
  {
    String name;

    // Prefixes are taken off in order: "detail_" first, then the plot part. For example
    // "detail_plot-a_price-score" gives "price".
    if (s.startsWith("detail_"))
    {
      s = s.substring("detail_".length());
    }

    if (s.startsWith("plot-"))
    {
      // For "plot-" names everything up to and including the first underscore is dropped, so
      // "plot-a_x" gives "x".
      int i = s.indexOf("_");
      if (i == -1)
      {
        // If there is no underscore, the problem is reported and the name is returned as it is,
        // with the "-score" and "-filter" suffixes still on.
        SwingRenderingService.get().report("Bad variable:" + s + " needs an _");
        return s;
      }
      name = s.substring(i + 1);
    }
    else
    {
      name = s.replace("plot_detail_", "").replace("plot_", "");
    }

    return name.replace("-score", "").replace("-filter", "");
  }

  public static String getLabel(String s)
  {
    // Labels are only for display, so any failure is logged and the raw name is shown rather than
    // thrown.
    try
    {
      String baseName = getBaseName(s);

      if (StringUtil.isJavaNormalForm(baseName) && TermInfo.prop.matches(baseName)
          || TermInfo.var.matches(baseName))
      {
        Prop prop = PropLookupService.get().getProp(baseName);
        if (prop != null)
          return prop.getLabel();
      }
      
      // If no property is found, underscores are shown as spaces, so "my_var" reads "my var".
      return baseName.replace("_", " ");
    }
    catch (Throwable e)
    {
      Log.warning(e);
      return s;
    }
  }

  public static String getSimpleName(String name)
  {
    if (name == null)
      return null;

    int i = name.indexOf("_");
    // Everything up to the first underscore is dropped only when the name starts with "plot", so
    // "plot_x" gives "x" and "other_x" stays as it is.
    if (name.startsWith("plot") && i != -1)
      return name.substring(i + 1);

    return name;
  }

  public static String getUnit(String s)
  {
    // Only the part before the first "-" is looked at, so "score-3" counts as the score, and
    // "score" is always shown as a percentage.
    String baseName = StringUtil.substring(s, null, "-");

    if (baseName.equals("score"))
      return "X%";

    Vodel vodel = Env.get(baseName);
    // A value term that holds a named object takes its unit from that object's property rather
    // than from the variable's own name.
    if (vodel instanceof ValueTermVodel)
    {
      Object value = ((ValueTermVodel) vodel).getValue();
      if (value instanceof Namable)
        baseName = ((Namable) value).getName();
    }

    Prop prop = PropLookupService.get().getProp(baseName);
    if (prop != null && prop.getUnitLabel() != null)
      return prop.getUnitLabel();

    return null;
  }

  public static boolean isPlotted(String name)
  {
    // Unlike the instance isPlotted, this one also counts "monte-" names.
    return name.startsWith("plot_") || name.startsWith("plot-")
        || name.startsWith("monte-");
  }

  public boolean accepts(OpType other)
  {
    return other.accepts(getCurrentType());
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler)
  {
    return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
  }

  /**
   * Numbers are the only type conversion; in every other case it returns null, and the caller
   * keeps the term as it is.
   */
  public TermVodel become(OpType opType)
  {
    if (getCurrentType() == OpType.numOp && opType == OpType.boolOp)
    {
      // a number used as a boolean gets wrapped in a greater-than
      TermVodel boolArg = new TermVodel();
      // The wrapper gets this term as a child before it takes its op, so GREATER_THAN can be set
      // up around an argument that is already there.
      boolArg.add(this);
      boolArg.becomeOp(Ops.GREATER_THAN);
      return boolArg;
    }

    return null;
  }

  public final TermVodel becomeOp(Operator newOp)
  {
    assert newOp != null;

    if (newOp instanceof IsChoice)
    {
      // let the page know that a choice op is in use
      PageVodel page = Env.getPage();
      if (page instanceof StrackPage)
        ((StrackPage)page).hasChoice = true;
    }

    // The op may return a different object, such as a value term in place of this one, so callers
    // must use the returned term.
    TermVodel o = newOp.become(this);
    // need to destroy any cached widget contents, since it may represent the
    // wrong type of object
    o.clearWidget();
    
    return o;
  }

  public void becomeType(OpType opType)
  {
    if (op.accepts(opType))
    {
      // Only moves sideways to the cousin op for the asked-for type; if there is no cousin, the op
      // stays as it is.
      if (op.opType != opType && op.getCousin(opType) != null)
      {
        op = op.getCousin(opType);
      }
    }
    else
    {
      // If the current op cannot take the type at all, the tree is no longer consistent, and the
      // user is asked to reload.
      throw new UserException(getHandle() + " has gotten confused, please reload", 
         false);
    }
  }

  @Override
  public boolean beginNormalize()
  {
    assert op != null : getName() + " should not have a null op. Was of type"
        + getClass().getSimpleName();
    assert !Env.get().isClosed();
    assert Env.getPage().isLive();

    Vodel parent = getParent();
    op.checkForVerticalLayout(this);

    // Root terms sit directly under the strategy, or one level further down when they are held in
    // the clipboard.
    if (isRootTerm())
    {
      depth = 0;
      if (parent instanceof TermClipboardVodel)
        strategy = (StrategyVodel) getParent().getParent();
      else
        strategy = (StrategyVodel) getParent();
    }
    else
    {
      TermVodel termParent = (TermVodel) parent;
      strategy = termParent.strategy;

      if (termParent.isRootTerm())
      {
        // Children of a filter or watchlist root are locked for good; nothing here ever clears
        // these flags, apart from stealName moving them over.
        if (termParent.op == Ops.FILTER_ROOT
            || termParent.op == Ops.WATCHLIST_ROOT)
        {
          // has been promoted to a system var/plot var!
          // once a var is part of the watchlist root,
          // it is always part of the watchlist root!
          readOnlyVar = true;
          setNailedDown(true); // cannot erase the filter for example
        }
      }

      // Local terms in a horizontal parent are drawn inline and keep the parent's depth; anything
      // else is indented one level deeper.
      if (isLocal() && !termParent.verticalLayout)
        depth = termParent.depth;
      else
        depth = termParent.depth + 1;
    }

    super.beginNormalize();

    // The cuz check only runs on rendered pages and only during the first normalization.
    if (!isNormalized() && Env.getPage().isRendered())
    {
      checkForCuzChange();
    }

    return true;
  }

  /**
   * If the term has 0 args, tries to add 1, otherwise, inserts sibling of the
   * last one.
   */
  public TermVodel callAddChild()
  {
    takeSnapshot();

    TermVodel lastChild = (TermVodel) getLastChild();

    TermVodel ret = op.addArg(this, lastChild);
    becomeDirty();
    return ret;
  }

  /**
   * Insert a sibling of the term as an argument after term.
   */
  public TermVodel callAddSibling()
  {
    takeSnapshot();
    TermVodel parent = (TermVodel) getParent();

    TermVodel ret = parent.op.addArg(parent, this);
    becomeDirty();
    return ret;
  }

  public TermVodel callAddVar(String name, boolean plot)
  {
    String varName;

    if (StringUtil.isEmpty(name))
    {
      varName = TermNamer.get().genName(this);
      assert varName != null;
    }
    else
    {
      varName = TermNamer.get().normalize(name);
    }

    // The "plot_" prefix is added only once, so a name that already has it is kept as it is.
    if (plot && !varName.startsWith("plot_"))
    {
      varName = "plot_" + varName;
    }

    callRename(varName);

    return this;
  }

  /**
   * Turns a named term back into a local term, detaching it from any value
   * terms that refer to it.
   */
  public void callBecomeLocal()
  {
    // Any value term that points at this term is cleared first, so no reference is left pointing
    // at a term that loses its name.
    if (!isLocal())
    {
      // swap out of work session before making local
      for (ValueTermVodel term : getStrategy().getValueTerms())
      {
        if (term.getValue() == this)
          term.setValue(null, false);
      }

      assert !isLocal();
      takeSnapshot();
      setLocal(true);
      setName(null);
      becomeDirty();
    }
  }

  public void callCopy()
  {
    takeSnapshot();
    deepCopy().saveToClipboard();
  }

  public TermVodel callCut(boolean justCut)
  {
    assert isDescendantOf(Env.getPage()) : this + " should be connected to cut.";
    takeSnapshot();
    TermVodel ve = cutTerm(justCut);
    becomeDirty();
    return ve;
  }

  public TermVodel callDelete()
  {
    takeSnapshot();
    TermVodel result = deleteTerm();
    becomeDirty();
    return result;
  }

  public final ValueTermVodel callInsert()
  {
    takeSnapshot();
    ValueTermVodel valueTerm = new ValueTermVodel(op.opType);
    // The old term is put in the clipboard so it can be pasted back where the empty placeholder
    // now is.
    replaceWith(valueTerm, true);
    valueTerm.replaced = this;
    strategy.clipboard.addClip(this);
    becomeDirty();
    return valueTerm;
  }

  public TermVodel callPaste()
  {
    TermVodel clip = strategy.clipboard.peek();
    if (clip != null)
    {
      // The type check runs before the pop, so a clip that is rejected stays on the clipboard.
      lookBeforeReplace(clip);
      strategy.clipboard.popClip();
      replaceWith(clip, true);
      becomeDirty();
    }
    return clip;
  }

  public void callPlotVar()
  {
    takeSnapshot();
    if (getName() == null)
    {
      setLocal(false);
      normalize();
    }

    // callPlotVar expects normalize to have named the term; otherwise getName would still be null
    // here.
    if (!getName().startsWith("plot_"))
      setName("plot_" + getName());
    becomeDirty();
  }

  public boolean callRename(String name)
  {
    assert name != null;

    String oldName = getName();
    // Renaming to the current name does nothing and returns false, with no snapshot taken.
    if (oldName == null || !oldName.equals(name))
    {
      takeSnapshot();

      if (name != null)
        name = formatName(name);

      checkName(name);

      special = false;

      // Special names force the type: a wild op is narrowed to its number or true/false cousin,
      // and a fixed op of the wrong type is rejected.
      if (EyeConstants.isSpecialNum(name))
      {
        if (!OpType.numOp.accepts(op.opType))
          throw new DataEntryException(name + " must be a number, cannot be "
              + op.getHandle(this));
        if (op.isWild())
          becomeOp(op.numCousin);

        special = true;
      }

      else if (EyeConstants.isSpecialBoolean(name))
      {
        if (!op.accepts(OpType.boolOp))
          throw new DataEntryException(name
              + " must be a true/false, cannot be " + op.getHandle(this));
        if (op.isWild())
          becomeOp(op.boolCousin);

        special = true;
      }

      rename(name);
      setLocal(false);
      becomeDirty();
      return true;
    }

    return false;
  }

  /**
   * Replaces the term with the replacement. If the replacement is still in a
   * tree it is cut from there first; the old term is saved to the clipboard.
   */
  public TermVodel callReplace(TermVodel replacement)
  {
    lookBeforeReplace(replacement);
    takeSnapshot();

    assert getParent() != null;

    // Without this check, a term could be put under itself and the tree would become a cycle.
    if (this.isDescendantOf(replacement))
      throw new DataEntryException(
          "Cannot drag a term to be a decendent of itself -- it would destroy "
              + "the space/time continuum");

    // this is a special case for optimization that just swaps things if:
    // 1) replacement already in DOM
    // 2) replacement is sibling of this
    // 3) replacement can take the place of this, i.e. has identical
    // signature or derives from same category
    TermVodel replacementParent = (TermVodel) replacement.getParent();
    // If both terms share a parent and the types fit, only the two positions are swapped; nothing
    // is cut, and nothing goes to the clipboard.
    if (replacementParent == getParent()
        && getOpType().accepts(replacement.getCurrentType()))
    {
      // move replacement to this position and just swap the indexes
      replacementParent.getChildren().swap(this, replacement);

      // nothing to get rid of
      return replacement;
    }
    else
    {
      if (replacementParent != null)
      {
        // Cutting puts the replacement's old spot in its old tree back into a valid state before
        // the replacement is moved.
        replacement.cutTerm(true);
      }

      TermVodel newTerm = replaceWith(replacement, true);
      saveToClipboard();

      newTerm.getParent().normalize();

      becomeDirty();
      return newTerm;
    }
  }

  /**
   * Sets the value. An operator value makes the term become that operator,
   * anything else turns the term into a value term.
   */
  public TermVodel callSetValue(Object value)
  {
    takeSnapshot();

    if (value instanceof Operator)
    {
      return becomeOp((Operator) value);
    }
    else
    {
      assert !(this instanceof ValueTermVodel);

      Vodel parent2 = getParent();

      // A non-operator value turns the term into the value term for its own type; the new term
      // must stay under the same parent.
      Operator valueOp = Ops.getValueFor(op.opType);
      ValueTermVodel valueTerm = (ValueTermVodel) valueOp.become(this);
      assert valueTerm.getParent() == parent2;
      if (value != null)
      {
        try
        {
          // If the value is rejected by the user checks, the error is reported and an empty value
          // term is returned.
          return valueTerm.populateUserValue(value);
        }
        catch (UserException e)
        {
          Env.getRenderingService().report(e);
        }
      }

      becomeDirty();
      return valueTerm;
    }
  }

  /**
   * Given an operator, either turns this term into it or wraps this term in a
   * new term with that operator.
   */
  public final TermVodel callToExpr(Operator newOp, boolean force)
  {
    checkCanReplace(newOp);

    takeSnapshot();

    TermVodel term = convertToExpr(newOp, force);
    becomeDirty();
    return term;
  }

  public void checkForCuzChange()
  {
    if (Env.getPage() instanceof DataEditorPage)
    {
      DataEditorPage dataEditor = (DataEditorPage) Env.getPage();
      assert dataEditor != null;
      assert dataEditor.cuz != null;

      dataEditor.cuz.checkVar(this);
    }
  }

  public void checkType(OpType opType)
  {
    checkType(getCurrentType(), opType);
  }

  public void checkType(OpType ourType, OpType opType)
  {
    if (!opType.accepts(ourType))
    {
      throw new UserException("<HTML><b>" + getHandle()
          + "</b> should be a " + opType.getLabel() + " rather than a "
          + ourType.getLabel(), true);
    }
  }

  /**
   * Removes the term from parent, and replaces it with a skeleton if
   * necessary.
   */
  public TermVodel cutTerm(boolean justCut)
  {
    assert !(op instanceof RootOp);
    TermVodel parent = (TermVodel) getParent();

    // The parent decides whether the slot is removed or filled with a skeleton; the returned term
    // is whatever takes the place.
    TermVodel newTerm = parent.removeTerm(this, false);
    if (justCut)
      saveToClipboard();
    becomeDirty();
    return newTerm;
  }

  public TermVodel deleteTerm()
  {
    TermVodel parent = (TermVodel) getParent();

    TermVodel newTerm = parent.removeTerm(this, false);

    // The term is unlinked from its parent before it is killed, so kill never leaves a gap in an
    // argument list.
    kill(true);
    becomeDirty();
    return newTerm;
  }

  @Override
  public void endNormalize()
  {
    assert isLive();

    // Every child gets the current shared column counter.
    for (int i = 0; i < getChildCount(); i++)
      getChild(i).startCol = startColCount;

    verify();

    assert !(op.mustBeLocal == Boolean.FALSE && isLocal()
        && isDescendantOf(Env.getPage())) : this + " is local mode and it is not allowed to be";
  }

  /**
   * Turn the term into a non-local term if necessary. Make sure that it has a
   * name that links to the side-column.
   */
  public void ensurePublicName()
  {
    assert !(op instanceof RootOp);
    if (isLocal())
    {
      setName(null);
      setLocal(false);
      // create a name that sticks around
      Env.getNamingService().createName(this);
    }
  }

  /**
   * Checks if any of the names are also defined in the environment.
   */
  public void ensureUniqueName()
  {
    // A copied named term whose name already belongs to a different term gets "_copy" added, for
    // example "x" becomes "x_copy"; the same is done for all children.
    if (!isLocal() && getName() != null && Env.get(getName()) != this)
    {
      rename(getName() + "_copy");
    }

    for (TermVodel term : iter())
      term.ensureUniqueName();
  }

  @Override
  public TermVodel getChild(int i)
  {
    return (TermVodel) super.getChild(i);
  }

  /**
   * Return the current type by object, may differ from getOpType() which
   * refers to the signature type.
   */
  public OpType getCurrentType()
  {
    return op.getCurrentType(this);
  }

  public TermVodel getFirstEmptyValueTerm()
  {
    return (TermVodel) getChildren().visit(
        new VodelVisitor<ValueTermVodel>(ValueTermVodel.class)
        {
          @Override
          public boolean beginVisit(ValueTermVodel vodel)
          {
            if (vodel.getValue() == null)
              stop(vodel);
            return true;
          }
        });
  }

  public String getHandle()
  {
    if (!isLocal() && getName() != null)
      return getName();

    if (op == null)
    {
      if (getParent() instanceof TermVodel)
      {
        // Terms without an op describe themselves by their position, such as "Arg 1 of f".
        int i = getParent().getChildren().indexOf(this);
        if (i > -1)
          return "Arg " + i + " of " + ((TermVodel) getParent()).getHandle();
      }

      return getClass().getSimpleName() + " instance";
    }
    else
    {
      return op.getHandle(this);
    }
  }

  public List<ValueTermVodel> getLeaves()
  {
    ArrayList<ValueTermVodel> leaves = new ArrayList<ValueTermVodel>();
    getChildren().dump(leaves, ValueTermVodel.class);
    return leaves;
  }

  /**
   * The signature type. If getCurrentType() != getOpType(), then the object
   * needs resetting.
   */
  public OpType getOpType()
  {
    return op.opType;
  }

  public RootTermVodel getRootTerm()
  {
    Vodel parent = getParent();
    if (parent instanceof TermVodel)
      return ((TermVodel) parent).getRootTerm();

    return null;
  }

  public String getSimpleName()
  {
    return getSimpleName(getName());
  }

  public StrategyVodel getStrategy()
  {
    return ((EditorPage) Env.getPage()).strategy;
  }

  @SuppressWarnings("unchecked")
  public ArrayList getSuggestions(String name)
  {
    return new TermSuggestor(name, this);
  }

  @Override
  public String getToolTip()
  {
    String tooltip = super.getToolTip();
    if (tooltip == null && getChildCount() > 0)
      tooltip = op.getToolTip();

    return tooltip;
  }

  public Object getValue()
  {
    return null;
  }

  public boolean hasCustomTooltip()
  {
    return super.getToolTip() != null;
  }

  /**
   * Returns true if the when boxing the body should be on a new line and not at
   * end of the box.
   */
  public boolean isBodyOnOwnLine()
  {
    // Named terms always get their own line; so do the arguments of a parent laid out vertically.
    boolean ide = !isLocal() && getName() != null;
    boolean arg = getParent() instanceof TermVodel
        && ((TermVodel) getParent()).verticalLayout;

    return ide || arg;
  }

  public boolean isEmpty()
  {
    for (TermVodel term : iter())
      if (!(term instanceof ValueTermVodel) || !term.isEmpty())
        return false;

    return true;
  }

  public boolean isLastOnLine()
  {
    if (isRootTerm())
      return true;

    if (isLastChild())
    {
      TermVodel parent = (TermVodel) getParent();
      // The last argument of a template op is never the end of a line, because the template text
      // may come after it.
      if (parent.op instanceof TemplateOp)
        return false;

      if (parent.isLocal())
        return parent.isLastOnLine();

      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean isLeaf()
  {
    return getChildCount() == 0;
  }

  /**
   * Returns true if cannot be deleted by the user.
   */
  public final boolean isNailedDown()
  {
    return nailedDownVar;
  }

  public boolean isPlotted()
  {
    String name = getName();

    return name != null
        && (name.startsWith("plot_") || name.startsWith("plot-"));
  }

  public boolean isReadOnlyVar()
  {
    return isReadOnly() || readOnlyVar;
  }

  public boolean isRootTerm()
  {
    return (op instanceof RootOp);
  }

  /**
   * Returns true if cannot be deleted by the user, it is the watchlist for
   * example. Names that are displayed in the worksession as terms
   */
  public final boolean isSystemVar()
  {
    if (isRootTerm())
      return true;

    String name = getName();

    if (name == null)
      return false;

    // Named terms that are never rendered count as system vars, and so do names starting with
    // "affirm_".
    if (isNeverRendered())
      return true;

    if (name.startsWith("affirm_"))
      return true;
    else
      return false;
  }

  public boolean isVarRoot()
  {
    return op.equals(Ops.VAR_ROOT);
  }

  @SuppressWarnings("unchecked")
  public Iterable<TermVodel> iter()
  {
    checkDead();
    return (Iterable<TermVodel>) (Iterable) this;
  }
  
  @Override
  public void kill(boolean removeSelf)
  {
    if (isRegistered() && isCurrent())
    {
      // References from value terms are cleared and the name is given up before the term is
      // killed, so a name held by this term is freed.
      for (ValueTermVodel term : ((EditorPage) Env.getPage()).strategy.getValueTerms())
      {
        if (term.getValue() == this)
          term.setValue(null, false);
      }
      
      setName(null);
    }
    
    super.kill(removeSelf);
  }

  public void lookBeforeReplace(TermVodel newTerm)
  {
    OpType ourType = getOpType();
    OpType newType = newTerm.getCurrentType();

    if (!ourType.accepts(newType))
    {
      throw new DataEntryException("<HTML><b>" + getHandle() + "</b> is a "
          + getCurrentType().getLabel() + "<br><b>" + newTerm.getHandle()
          + "</b> is a " + newTerm.getCurrentType().getLabel()
          + "<br> therefore, you cannot swap them");
    }

    takeSnapshot();
  }

  public boolean maybeRewriteInfix(TermVodel newTerm)
  {
    // Putting an infix op into a parent with the same op flattens it: for example a+(b+c) becomes
    // a+b+c, and this term is dropped.
    if (newTerm.op instanceof InfixOp && getParent() instanceof TermVodel)
    {
      TermVodel parent = (TermVodel) getParent();
      if (parent.op == newTerm.op)
      {
        parent.remove(this);
        while (newTerm.hasChildren())
          parent.add(newTerm.getChild(0));
        
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Replaces this term with the given term in the parent, handing over the
   * name where needed.
   * 
   * @Returns termVodel that was added.
   */
  public final TermVodel replaceWith(TermVodel newTerm, boolean fromUser)
  {
    TermVodel parent = (TermVodel) getParent();
    int pos = getIndex();

    // If there is no parent the check is skipped, but later lines still use parent, so a term with
    // no parent cannot be replaced.
    if (parent != null && !parent.op.accepts(newTerm))
      throw new UserException("Cannot replace " + this + " with " + newTerm, true);
   
    assert newTerm != this;

    if (newTerm.getParent() != null)
    {
      TermVodel newTermParent = (TermVodel) newTerm.getParent();
      // The new term is taken out of its old place first, so it is never in two trees at once.
      newTermParent.removeTerm(newTerm, false);
    }

    // The new term is converted to this slot's type if it needs to be, for example a number put
    // into a true/false slot gets wrapped in a greater-than.
    TermVodel sub = newTerm.become(getOpType());
    if (sub != null)
      newTerm = sub;

    parent.remove(this);
    parent.add(pos, newTerm);
 
    if (isRegistered())
    {
      // A nailed-down name is always handed over; other names are handed over only when the change
      // comes from the user.
      if (isNailedDown())
      {
        newTerm.stealName(this);
        assert !isNailedDown();
      }
      else if (fromUser)
      {
        newTerm.stealName(this);
      }
    }

    parent.normalize();
    StrategyVodel s = parent.getStrategy();
    if (s != null)
      s.lastAdded = newTerm;
    
    return newTerm;
  }

  public void reportWrongType(OpType type)
  {
    errorMessage = op + " cannot be used where a " + type + " is expected";
  }

  public void saveToClipboard()
  {
    strategy.clipboard.addClip(this);
  }

  /**
   * Some ops require the term to be local, others forbid it.
   */
  @Override
  public final void setLocal(boolean local)
  {
    if (op != null && op.mustBeLocal != null)
    {
      // In the mustBeLocal branch, the assert checks local, which the same branch has already
      // shown to be true.
      if (op.mustBeLocal && local)
        assert local : this + "  must be local";
      else
        assert !local : this + " cannot be local";
    }

    if (local == isLocal())
      return;

    super.setLocal(local);
    // The parent is normalized again only after the first normalization, so depth and layout take
    // the new state into account.
    if (isNormalized() && getParent() != null)
    {
      normalize();
    }
  }

  public final void setNailedDown(boolean nailedDown)
  {
    this.nailedDownVar = nailedDown;
  }

  public boolean shouldInsertReplace(Operator newOp)
  {
    // if we are replaceable, i.e. identical signatures
    boolean replaceable = op.isCompatibleSignature(newOp, this);

    // if false, might still be okay if the parent accepts
    // our return type, otherwise, user would have to put in parens
    if (!replaceable && (op instanceof IsChoice) && (newOp instanceof IsChoice))
    {
      TermVodel parent = (TermVodel) getParent();
      if (parent == null || parent.op.accepts(op.getReturnType()))
        // OKay, OP = 2 + 3 ( + 4)
        replaceable = true;
    }
    return replaceable;
  }

  public TermVodel snapshot(HashMap<TermVodel, TermVodel> replacementTerms)
  {
    TermVodel replacement = (TermVodel) copy();
    // Snapshots keep no widgets, so an undo never reuses a widget that is still showing.
    replacement.setWidget(null);
    // The map links each old term to its copy, so references can be pointed at the copy later.
    replacementTerms.put((TermVodel) this, replacement);

    for (TermVodel term : iter())
    {
      TermVodel replacementChild = term.snapshot(replacementTerms);
      replacement.getChildren().adopt(-1, replacementChild);
    }

    return replacement;
  }

  /**
   * Take a deep snapshot of our selves.
   */
  public void takeSnapshot()
  {
    if (strategy != null)
      strategy.undoBuffer.takeSnapshot(this);
  }

  /**
   * Converts an IDE term into an expr for utility.
   * 
   * @Precondition: this is in the DOM
   * @Returns the root term of the expression.
   */
  public RootTermVodel tearOffVar()
  {
    String oldVarName = getName();
    ValueTermVodel newTerm = new ValueTermVodel();
    replaceWith(newTerm, false);

    if (isLocal())
    {
      setLocal(false);
      // reuse the old name with an _expr suffix if it is free,
      // otherwise generate a new one
      if (oldVarName == null || oldVarName.contains("_expr")
          || Env.get(oldVarName + "_expr") != null)
        TermNamer.get().createName(this);
      else
        setName(oldVarName + "_expr");
    }

    assert !isNailedDown();
    assert !readOnlyVar;

    RootTermVodel root = new RootTermVodel("var"
        + StringUtil.upperCaseFirstLetter(getName()), getName(), null,
        Ops.VAR_ROOT);
    root.add(this);

    // The placeholder left at the old position now points at the term, so the old spot refers to
    // the new variable by name.
    getStrategy().add(root);
    // set this variable to be the IDE name at the old location
    newTerm.setValue(root.getChild(0), false);

    return root;
  }

  @Override
  public final void toPrettyString(String prefix, StringBuilder buff)
  {
    Stack<TermVodel> subExpressions = new Stack<TermVodel>();
    toPrettyString(prefix, buff, subExpressions);

    // Named subterms are printed inline only by name, and their bodies follow afterwards, each
    // after its own separator line.
    while (!subExpressions.isEmpty())
    {
      TermVodel exp = subExpressions.pop();
      buff.append(prefix + "-------------" + exp.getName() + "-------------"
          + prefix);
      exp.op.toPrettyString(exp, prefix, buff, subExpressions);
    }
  }

  public void toPrettyString(String prefix, StringBuilder buff,
      Stack<TermVodel> subExpressions)
  {
    assert op != null : this + " has no op";
    // A named term below the top of the printout is written as its name, and the term is queued so
    // its body is printed later.
    if (!isLocal() && (buff.length() != 0))
    {
      // use name of local
      buff.append(getName());
      subExpressions.add(this);
    }
    else if (buff.length() > 0 && getChildCount() > 1 && (!isBodyOnOwnLine()))
    {
      buff.append("(");
      op.toPrettyString(this, "\n", buff, subExpressions);
      buff.append(")");
    }
    else
    {
      op.toPrettyString(this, "\n", buff, subExpressions);
    }
  }

  /**
   * Returns the handle of the term; if the term is not local then its name is
   * returned.
   */
  @Override
  public String toString()
  {
    return getHandle();
  }

  public void typeCheck()
  {
    op.typeCheck(this);
  }

  public String validate()
  {
    if (op.isInstitutional && !AuthService.get().isInstitutional())
    {
      return "<HTML> Cannot use <b>"
          + op.getLabel()
          + "</b> operator as you are not an institutional level member. "
          + "Please upgrade your account to get access.";
    }
    else
    {
      return null;
    }
  }

  /**
   * Called during normalize, validate the structure.
   * 
   * @return the result of the operator's check.
   */
  public boolean verify()
  {
    return op.verify(this);
  }

  protected void becomeDirty()
  {
    // Marking dirty is skipped until the term has been normalized and rendered, except for killed
    // terms, which are always marked dirty.
    if ((!killed) && (!isNormalized() || !isRendered()))
      return;

    strategy.setDirty(true);
    checkForCuzChange();
    Env.getPage().setOutOfDate(true);
  }

  protected void checkCanReplace(Operator newOp)
  {
    if (!getOpType().accepts(newOp.opType))
    {
      if (getParent() instanceof RootTermVodel)
      {
        Operator rootOp = ((TermVodel) getParent()).op;

        // The root of a variable fixes its type for good; other roots may still take a new type
        // that they accept.
        if (rootOp == Ops.VAR_ROOT)
          throw new DataEntryException(
              "Sorry, once you have made your variable "
                  + "contain a number, you cannot reassign it to be true/false");
        else if (rootOp.accepts(newOp.opType))
          return;
      }

      String label = newOp.getLabel();
      // If the label is shorter than three characters, the op's syn is shown instead.
      if (label.length() < 3)
        label = newOp.syn;

      throw new DataEntryException("<HTML><b>" + getHandle()
          + "</b> cannot be a <b>" + label + "</b> because it needs to return a "
          + getOpType().getLabel() + " rather than a " + newOp.opType.getLabel());
    }
  }

  /**
   * Wraps the current content in a new term. This is used for adding functions
   * like neg(x) where the x disappears and becomes wrapped up in the neg entry.
   * If the wrap is specified, then a wrapper of type op is created regardless.
   */
  protected TermVodel convertToExpr(Operator newOp, boolean wrap)
  {
    if (shouldInsertReplace(newOp) && (!wrap))
    {
      // compatible op and no wrap requested, so just become the new op
      Log.config("replacing " + op + " with " + newOp, "vodel");

      becomeOp(newOp);
      assert op == newOp;
      return this;
    }
    else
    {
      Log.config("converting " + op + " to " + newOp, "vodel");

      // begin a new vodel
      TermVodel parent = (TermVodel) getParent();
      TermVodel newTerm = new TermVodel();
      // op is set before stealName, because stealName reads it and the new term has not been set
      // up yet.
      newTerm.op = newOp;
      newTerm.stealName(this);

      int pos = getIndex();

      newTerm.add(this);
      newTerm.becomeOp(newOp);
      // only put the wrapper back if there was a position in a parent
      if (pos >= 0)
        parent.add(pos, newTerm);

      assert newTerm.op != null;
      return newTerm;
    }
  }

  protected TermVodel insertNewParent(TermVodel newParent)
  {
    getParent().replace(this, newParent);
    newParent.add(this);
    return newParent;
  }

  @Override
  protected boolean isAllowed(Vodel vodel)
  {
    return vodel instanceof TermVodel;
  }

  protected TermVodel removeTerm(TermVodel term, boolean inPlace)
  {
    TermVodel result = this;

    if (op instanceof AbstractSeqOp)
    {
      AbstractSeqOp opList = (AbstractSeqOp) op;

      // if more than the minimum args, then just remove the component
      boolean okToKill = getChildCount() > opList.minArgs && !inPlace;

      // comparisons keep their argument unless it is an empty value term
      if (okToKill && (op == Ops.LESS_THAN || op == Ops.GREATER_THAN)
          && (!(term instanceof ValueTermVodel) || term.getValue() != null))
        okToKill = false;

      if (okToKill)
      {
        super.remove(term);
      }
      else
      {
        // if we are returned bool, i.e. "x>y"
        // and we want to delete y
        // then we should replace our selves with our other factor.
        if (op instanceof InfixOp && op.opType == opList.argType
            && getChildCount() == 2 && term instanceof ValueTermVodel
            && ((ValueTermVodel) term).getValue() == null)
        {
          // If an empty side of a two-argument infix op is deleted, the op is replaced by the
          // other side.
          TermVodel remainingTerm = getChild(1);
          if (remainingTerm == term)
            remainingTerm = getChild(0);

          remainingTerm.removeFromParent();
          return replaceWith(remainingTerm, true);
        }

        // otherwise drop in an empty term instead
        else
        {
          TermVodel empty = opList.createChild();
          term.replaceWith(empty, inPlace);
          assert empty.isDescendantOf(Env.getPage());
        }
      }
    }
    else if (op instanceof TemplateOp)
    {
      int argPos = term.getIndex();
      // create a replacement for the removed argument
      TermVodel replacementArg = ((TemplateOp) op).createChildForArg(this,
          argPos);
      super.remove(term);
      assert replacementArg.isDescendantOf(Env.getPage());
    }
    else
    {
      throw new DataEntryException("Cannot handle removing :" + term + " from "
          + this);
    }

    return result;
  }

  protected void rename(String name)
  {
    // This must be worked out before setName, because renaming a term that had a name has to
    // refresh the value terms that point to it.
    boolean oldWasNamed = getName() != null && !isLocal();
    setName(name);
    becomeDirty();

    if (oldWasNamed)
    {
      // need to reintroduce self into ide. This can be done by first setting
      // the system vars select value to null
      for (ValueTermVodel term : ((EditorPage) Env.getPage()).strategy.getValueTerms())
      {
        if (term.getValue() == this)
        {
          // set the terms value to null and because the old name could be
          // present anywhere , it has to first be removed
          term.setValue(null, false);
          if (name != null)
            term.setValue(this, false);
        }
      }
    }
  }

  /**
   * Takes over the name of the given term, which becomes local or gets a
   * generated name instead. Value terms referring to the old term are pointed
   * at this one.
   */
  protected void stealName(TermVodel oldTerm)
  {
    if (oldTerm.isRegistered())
    {
      String oldName = oldTerm.getName();
      // readOnlyVar does not go with the name; the old term becomes editable again.
      oldTerm.readOnlyVar = false;
      // release name
      oldTerm.setName(null);

      // The old term either becomes local or gets a new generated name, so two terms never hold
      // the same name.
      if (oldTerm.op.isLocalAllowed())
        oldTerm.setLocal(true);
      else
        TermNamer.get().createName(oldTerm);

      if (oldTerm.isNailedDown())
      {
        setNailedDown(true);
        oldTerm.setNailedDown(false);
      }

      setName(oldName);
      setLocal(false);

      // swap the references in the value terms over to this term
      for (ValueTermVodel term : ((EditorPage) Env.getPage()).strategy.getValueTerms())
      {

        if (term.getValue() == oldTerm)
          term.setValue(this, false);
      }
    }
  }

  private TermVodel deepCopy()
  {
    TermVodel copy = (TermVodel) copy();
    // Copies always start local, so pasting them never makes a second owner of an existing name.
    copy.setLocal(true);
    copy.setWidget(null);

    for (TermVodel term : iter())
    {
      TermVodel child = term.deepCopy();
      copy.getChildren().adopt(-1, child);
    }

    return copy;
  }
}
