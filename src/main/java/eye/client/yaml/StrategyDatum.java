/*
 * Converts between strategy term trees and the nested EyeData records behind the YAML format, in
 * both directions. Loading (load, merge, mergeInRootTerm, mergeYaml) reads each entry's "args"
 * list, whose first element names an operator and whose remaining elements become child terms
 * through loadSingleton and loadCompound. String values are only queued in the values map, and
 * finishLoad resolves them once the whole record is built, then refreshes the data editor tree and
 * clears the strategy's dirty flag. Saving walks terms the other way, writing "args", "value",
 * "tooltip" and "disabled" keys under a "strategy" record, with collapse reducing a one-entry
 * record to its sole value. Because values, mergeName and allowNulls are per-instance state, each
 * static helper makes a fresh instance.
 */
package eye.client.yaml;

import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.Prop;
import eye.service.ServiceEnv;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueFormatter;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * provides transfer & editing for the strategy YAML format
 */
public class StrategyDatum extends WidgetDatum<StrategyVodel, EyeData> {

  /**
   * Wraps the single root in a list so it takes the same saveTerm path as a whole strategy.
   */
  public static void saveRootTerm(StrategyVodel strategy, EyeData data, RootTermVodel term) {
    new StrategyDatum().saveTerm(data, ListUtil.create((TermVodel) term));
  }

  public static void saveRootTerms(EyeData data, List<TermVodel> list) {
    new StrategyDatum().saveTerm(data, list);
  }

  /**
   * The term becomes a step child of a fresh root, which gives saveTerm a root with at least one
   * child to write.
   */
  public static void saveVarAsRoot(StrategyVodel strategy, EyeRecord data, TermVodel term) {
    RootTermVodel referenceTerm = new RootTermVodel();
    referenceTerm.getChildren().addStepChild(term);
    saveRootTerm(strategy, data, referenceTerm);
  }

  /**
   * With allowNulls set, an unset value is written as "?" instead of throwing; the result is a
   * one-entry record keyed by the term's name, or by "unnamed-term" when it has none.
   */
  public static String toYaml(TermVodel term) {
    StrategyDatum dat = new StrategyDatum();
    dat.allowNulls = true;
    return dat.doToYaml(term).toYaml();
  }

  /**
   * doToYaml uses this key for a nameless term, and merge skips its existing-name check for it.
   */
  private static final String UNNAMED = "unnamed-term";

  /**
   * as we process yaml, we may come across variable references which we don't know what they point to yet
   */
  public Map<ValueTermVodel, String> values = new HashMap();

  /**
   * When set, load turns the first entry into a new variable root and names that root's first
   * child with this value; load clears it after that entry, so only one entry is renamed.
   */
  public String mergeName;

  /**
   * Only toYaml sets this; saveServerFormat then writes "?" for a term with no value.
   */
  public boolean allowNulls;

  /**
   * The import is refused when a vodel is already registered under mergeName, since load would
   * give the imported term that name. load ends by clearing the strategy's dirty flag, so the page
   * is marked dirty only afterwards.
   */
  public static StrategyDatum mergeInRootTerm(StrategyVodel s, EyeData m, String mergeName) {
    StrategyDatum data = new StrategyDatum();
    data.mergeName = mergeName;
    if (Env.get(mergeName) != null) {
      throw new DataEntryException("<HTML><h3>You already have imported <b>" + mergeName
          + "</b></h3> Rename your version of" + mergeName
          + " and any sub-terms before you re-import");
    }
    data.load(s, m);
    Env.getPage().setDirty(true);
    return data;
  }

  /**
   * Accepts a bare term record or one wrapped under "strategy", and merges it into the current
   * editor page's strategy. Any failure is logged and rethrown as UserParseException, with the
   * input shortened by StringUtil.cutOff and, for a UserException, the cause's message appended.
   */
  public static TermVodel mergeYaml(String yaml) {
    EyeData m;
    try {
      m = EyeRecord.load(yaml);
      if (m.get("strategy") != null) {
        m = (EyeData) m.get("strategy");
      }
      EditorPage page = (EditorPage) Env.getPage();
      StrategyVodel strategy = page.strategy;
      StrategyDatum datum = new StrategyDatum();
      return datum.merge(strategy, m);
    }
    catch (Throwable e) {
      Log.warning(e);
      String reason = StringUtil.cutOff("Could not parse " + yaml, 200);
      if (e instanceof UserException) {
        reason += "\n---------Caused By--------------\n" + e.getMessage();
      }
      throw new UserParseException(reason, e);
    }

  }

  /**
   * populate the values of all ValueTermVodel--necessary, if they refer to something which hadn't been
   * constructed while loading
   */
  private void updateVarRefs() {
    // This runs after the whole record is loaded, so a name can point to a term defined later in
    // the same record. Each term gets its value from the name, and its op becomes the VALUE
    // operator's cousin for the resolved type. A failing entry is reported, and the rest still
    // run.
    for (Entry<ValueTermVodel, String> entry : values.entrySet()) {
      try {
        String name = entry.getValue();
        ValueTermVodel valueTerm = entry.getKey();
        valueTerm.populateValue(name, false);
        valueTerm.op = Ops.VALUE.getCousin(valueTerm.getCurrentType());
      }
      catch (Exception e) {
        ServiceEnv.report(e);
      }
    }
  }

  /** replace a single root term */
  public TermVodel merge(StrategyVodel s, EyeData m) {
    // Drops references queued by an earlier load on this instance, so finishLoad resolves only
    // those from this record.
    reset();
    TermVodel result = null;
    TermVodel r = null;
    // Non-record values are single terms. Their names are checked unless they are UNNAMED, and an
    // existing non-empty term of that name is kept. Record values become one of four things: a new
    // "var" root, the body of an empty filter root, a skip for an existing non-empty term, or the
    // single result.
    for (Entry t : m.getEntries()) {
      String first = (String) t.getKey();
      if (!(t.getValue() instanceof EyeData)) {
        if (first != null) {
          if (!first.equals(UNNAMED)) {
            TermVodel common = (TermVodel) Env.get(first);
            if (common == null || common.isEmpty()) {
              if (common instanceof RootTermVodel) {
              }
            }
            else {
              Env.getRenderingService()
                  .report(first + " was not replaced, as it already exists");
              continue;
            }
          }
        }

        // Only one entry may yield the result, so a record holding two such terms is rejected.
        if (result != null) {
          throw new UserParseException("Got two results from parsing " + m.toPrettyString());
        }
        result = loadSingleton(t.getValue());
      }
      else {
        EyeData inner = (EyeData) t.getValue();
        TermVodel common = (TermVodel) Env.get(first);
        // An unregistered name starting with "var" becomes a new variable root in the strategy.
        // The first such root's first child is the fallback return value.
        if (common == null && first.startsWith("var")) {
          RootTermVodel t2 = new RootTermVodel(Ops.VAR_ROOT);
          s.add(t2);
          loadCompound(t2, (List) inner.require("args"));
          if (r == null) {
            r = (TermVodel) t2.getChild(0);
          }
        }
        else if (common != null && common.isRootTerm() && common.op == Ops.FILTER_ROOT
            && common.isEmpty()) {
          // In the outer args, index 0 is the root operator's name and index 1 is a nested record
          // whose own args hold the body. That body replaces the empty root's first child.
          List _args = (List) inner.require("args");
          EyeData _args0 = (EyeData) _args.get(1);
          List args = (List) _args0.require("args");
          TermVodel child = loadCompound(args);
          TermVodel create = (TermVodel) common.getChild(0);
          create.replaceWith(child, true);
        }
        else if (common != null && !common.isEmpty()) {
          Env.getRenderingService().report(first + " was not replaced, as it already exists");
          continue;
        }
        else {
          if (result != null) {
            throw new UserParseException("Got two results from parsing " + m.toYaml());
          }
          result = loadSingleton(inner);
        }
      }
    }
    // Returns the single loaded term if there is one, otherwise the first new variable's term,
    // otherwise null.
    finishLoad(s);

    if (result != null) {
      return result;
    }
    if (r != null) {
      return r;
    }
    return null;
  }

  /**
   * Every entry must be a record with an "args" list. Its key names an existing term vodel, or a
   * new variable root when the key starts with "var" and is unregistered. Children load into that
   * term. With mergeName set, the filter-root operator name at args[0] is rewritten to the
   * variable-root name before loading.
   */
  @Override
  public void load(StrategyVodel s, EyeData m) {
    reset();
    for (Entry t : m.getEntries()) {

      String first = (String) t.getKey();
      if (!(t.getValue() instanceof EyeData)) {

        throw new IllegalStateException(t.getKey() + " should have an EyeData  not "
            + t.getValue());
      }
      EyeData inner = (EyeData) t.getValue();
      Vodel found = Env.get(first);
      if (found != null && !(found instanceof TermVodel)) {
        throw new IllegalStateException(first + " should be a term vodel rather than " + found
            + " of type " + found.getType());
      }
      TermVodel common = (TermVodel) found;
      List _args = (List) inner.require("args");

      if (common == null && first.startsWith("var")) {
        common = new RootTermVodel(Ops.VAR_ROOT);
        s.add(common);
      }
      else if (mergeName != null) {
        assert Ops.FILTER_ROOT.getName().equals(_args.get(0));
        _args.set(0, Ops.VAR_ROOT.getName());
        common = new RootTermVodel(Ops.VAR_ROOT);
        s.add(common);
      }

      assert common != null;
      assert _args != null;
      loadCompound(common, _args);
      if (mergeName != null) {
        // The new root's body is its first child, so that child takes the import name.
        common.getChild(0).setName(mergeName);
        mergeName = null;
      }
    }
    finishLoad(s);

  }

  /** store a strategy into a given record */
  @Override
  public void save(StrategyVodel strategy, EyeData result) {
    // Roots without children are skipped by saveTerm and so are not written.
    saveTerm(result, (List) strategy.getRootTerms());
  }

  /**
   * Reads the same optional keys that save writes.
   */
  private void checkForMeta(TermVodel t, EyeData m) {
    String tooltip = (String) m.get("tooltip");
    if (tooltip != null) {
      t.setToolTip(tooltip);
    }
    if (m.getBoolean("disabled")) {
      t.setEnabled(false);
    }
  }

  /**
   * A record whose only key is "args" collapses to the bare list, which loadSingleton accepts back
   * as shorthand. A record that also has tooltip or disabled stays a record.
   */
  private Object collapse(EyeData data) {
    Collection values = data.getValues();
    if (values.size() == 1) {
      return values.iterator().next();
    }
    return data;
  }

  /**
   * merge reads this one-entry shape back, taking the key as the term's name.
   */
  private EyeData doToYaml(TermVodel t) {
    EyeData result = new EyeData();
    EyeData o = new EyeData();
    save(t, o);
    Object toMap = collapse(o);
    String name2 = t.getName();
    if (name2 == null) {
      name2 = UNNAMED;
    }
    result.set(name2, toMap);
    return result;
  }

  /**
   * Var references are resolved first, then the data editor tree is reloaded from the strategy,
   * then the strategy is marked clean.
   */
  private void finishLoad(StrategyVodel s) {
    updateVarRefs();
    updateCusTree(s);
    s.setDirty(false);

  }

  private TermVodel loadCompound(List _args) {
    return loadCompound(new TermVodel(), _args);
  }

  /**
   * args[0] is looked up as an operator. An unknown name ending in "_Macro" yields a Long macro
   * handle through StringUtil.substring(opname, "-", "_"), and any other unknown name throws. A
   * macro that cannot be found is reported and becomes the placeholder op. The remaining elements
   * load as children before becomeOp applies the op.
   */
  private TermVodel loadCompound(TermVodel termVodel, List _args) {
    String opname = (String) _args.get(0);
    Operator op = OpService.get().allOperators.get(opname);
    if (op == null) {
      if (!opname.endsWith("_Macro")) {
        throw new UserException("Uh oh, the operator " + opname + " seems to have decided to hide.",
            false);
      }
      Long handle = Long.parseLong(StringUtil.substring(opname, "-", "_"));
      LoadTreeVodel.LoadNode macro = NavService.get().getLoadNode(handle, EyeType.macro);
      if (macro == null) {
        RenderingService.get().report("Cannot find macro " + opname + " so replacing it with placeholder");
        op = Ops.PLACEHOLDER;
      } else {
        op = NavService.get().ensureImportOp(macro.createRef());
      }
    }
    for (int i = 1; i < _args.size(); i++) {
      Object o = _args.get(i);
      TermVodel subTerm = loadSingleton(o);
      termVodel.add(subTerm);
    }

    termVodel.becomeOp(op);
    assert termVodel.op != null;
    return termVodel;
  }

  /**
   * Accepts a record with "args" (a compound) or "value" plus optional name and meta keys, a bare
   * list as compound shorthand, a string, or a number, date or boolean literal. Any other type
   * throws, and a term that ends up named is marked non-local.
   */
  private TermVodel loadSingleton(Object o) {
    String name = null;
    TermVodel termVodel;
    if (o instanceof EyeData) {
      EyeData data = (EyeData) o;
      List _args = (List) data.get("args");
      if (_args != null) {
        termVodel = loadCompound(_args);
      }
      else {
        Object value = data.require("value");
        termVodel = loadValue(value);
      }
      name = (String) data.get("name");
      setName(termVodel, name);
      checkForMeta(termVodel, data);
    }
    else if (o instanceof List) {
      // shorthand of op:func -> term
      termVodel = loadCompound((List) o);
    }
    else if (o instanceof String) {
      termVodel = loadValue(o);

    }
    else if (o instanceof Number || o instanceof Date || o instanceof Boolean) {
      termVodel = loadValue(o);
    }
    else {
      throw new IllegalStateException("Could not process " + o + " of type " + o.getClass());
    }
    if (termVodel.getName() != null) {
      termVodel.setLocal(false);
    }
    return termVodel;
  }

  /** if we hit a var-reference, we mark the vodel we will later want to populate */
  private ValueTermVodel loadValue(Object value) {
    // Every string is queued in values, not only names that resolve, and is populated later by
    // updateVarRefs; other values are set at once.
    ValueTermVodel v = new ValueTermVodel();
    if (value instanceof String) {
      values.put(v, (String) value);
    }
    else {
      v.setValue(value, false);
    }
    assert v.op != null;
    return v;
  }

  private void reset() {
    values.clear();
  }

  /** Save a term with its meta data and body */
  private void save(TermVodel term, EyeData result) {
    // Meta keys are written only when set, so a plain term's record holds just args or value and
    // collapses to a bare list or value.
    if (term.hasCustomTooltip()) {
      result.set("tooltip", term.getToolTip());
    }
    if (term.isTermDisabled()) {
      result.set("disabled", true);
    }

    List _args = new ArrayList();
    if (term instanceof ValueTermVodel) {
      saveBody((ValueTermVodel) term, result);
    }
    else {
      saveBody(term, result, _args);
    }

  }

  /**
   * A registered term or variable root records its name. args begin with the operator name,
   * followed by each child saved recursively and collapsed. For example, an op with two literal
   * children whose records hold only "value" gives [opName, 3, 5].
   */
  private void saveBody(TermVodel term, EyeData result, List _args) {
    if (term.isRegistered() || term.isVarRoot()) {
      assert term.getName() != null;
      result.setName(term.getName());
    }

    _args.add(term.op.getName());

    if (term.hasChildren()) {
      for (TermVodel sub : term.iter()) {
        EyeData x = new EyeData();
        save(sub, x);
        Object toMap = collapse(x);
        _args.add(toMap);
      }
    }
    result.set("args", _args);
  }

  /** set the name if registered, and the value */
  private void saveBody(ValueTermVodel term, EyeData result) {
    // The stored value goes through saveServerFormat, so references and coded values are written
    // in their server form.
    if (term.isRegistered()) {
      assert term.getName() != null;
      result.setName(term.getName());
    }
    result.set("value", saveServerFormat(term));
  }

  /**
   * A referenced term is written as its name if it lies in the editor's strategy, and throws
   * otherwise. Null becomes "?" only with allowNulls, and throws otherwise. A Prop becomes its
   * name, a CodedValue its server value, and anything else is returned unchanged.
   */
  private Object saveServerFormat(ValueTermVodel term) {
    EditorPage page = (EditorPage) Env.getPage();
    Object value = term.getValue();
    if (value instanceof TermVodel) {
      TermVodel ref = (TermVodel) value;
      if (ref.isDescendantOf(page.strategy)) {
        return ref.getName();
      }
      else {
        throw new DataEntryException("<HTML><b>" + ref.getHandle() + "</b> is not defined. </HTML>");
      }
    }
    else if (value == null) {
      if (allowNulls) {
        return "?";
      }

      throw new UserException(
          "<HTML> You cannot evaluate a term with <b color='red'>?</b> in it.   You need to specify the value of "
              + term.getHandle(), true);
    }
    else if ((value instanceof Prop)) {
      value = ((Prop) value).getName();
    }
    else if ((value instanceof ValueFormatter.CodedValue)) {
      value = ((ValueFormatter.CodedValue) value).getServerValue();
    }
    return value;
  }

  /**
   * set this list as children of this record named storage.
   */
  private void saveTerm(EyeData m, List<TermVodel> children) {
    // An existing "strategy" record is reused, so repeated calls add to it. Each child is written
    // under its own name, so a later term with the same name replaces an earlier one.
    EyeData v = (EyeData) m.get("strategy");
    if (v == null) {
      v = new EyeData();
      m.set("strategy", v);
    }

    for (TermVodel name : children) {
      if (name.getChildCount() > 0) {
        EyeData result = new EyeData();
        save(name, result);
        Object toMap = collapse(result);
        v.set(name.getName(), toMap);
      }
    }

  }

  /**
   * Appends "_copy" until no vodel has the name. If "foo" and "foo_copy" are both taken, the
   * result is "foo_copy_copy"; a null name leaves the term as it is.
   */
  private void setName(TermVodel concreteTermVodel, String name) {
    if (name != null) {
      while (Env.get(name) != null) {
        name += "_copy";
      }
      concreteTermVodel.setName(name);
    }
  }

  /**
   * Only a DataEditorPage carries the tree that needs reloading; other editor pages are left
   * alone.
   */
  private void updateCusTree(StrategyVodel s) {
    EditorPage page = (EditorPage) Env.getPage();
    if (page instanceof DataEditorPage) {
      DataEditorPage dataEditorPage = (DataEditorPage) page;
      dataEditorPage.cuz.loadFromRoot(s);
    }
  }

}
