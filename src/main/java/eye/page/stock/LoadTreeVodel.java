/*
 * Builds a searchable tree of loadable records from a table and tracks the node the user picked as
 * its value. populate turns rows whose section names no existing root into roots, and turns the
 * other rows into LoadNodes through createNode, which splits colon-separated labels into nested
 * group nodes. It then describes roots from macro templates, marks internal categories and sorts
 * every level. Running a LoadNode sets it as the tree's value and fires a value-change event. Each
 * node lazily builds and caches an EyeRef for its record, and populate registers nodes by id in
 * NavService.refs.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.service.AuthService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.charactoristic.HasValue;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.TermVodel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

public class LoadTreeVodel extends ControlTreeVodel implements HasValue<LoadTreeVodel.LoadNode>,
                                                                                 ValueChangeEvent.HasValueChangeHandlers {
  /**
   * Action node for one record. id is null for a node not yet saved, and path holds the full label
   * including any group prefixes.
   */
  public static class LoadNode extends ControlNode implements Runnable {
    private EyeRef ref;
    public Long id;
    public boolean mine;
    public boolean hasVars;
    public String path;
    public String metaData;

    public LoadNode(String name, String description, Long id) {
      this(name, name, description, id);
    }

    public LoadNode(String path, String name, String description, Long id) {
      super(Style.action, name, description);
      this.id = id;
      this.path = path;
    }

    public EyeRef createRef() {
      // The ref is built once and reused until it counts as empty. Example: a node with id 12
      // named "Value" gets a ref labelled "Value", named "12" through setName, with its type and
      // hasVars copied and recordName set to the path.
      if (ref == null || ref.isEmpty()) {
        EyeRef newRef = new EyeRef(null, this.id, this.getName(), this.getDescription());
        ref = newRef;
        ref.setName(id + "");
        ref.recordType = getType();
        ref.hasVars = hasVars;
        ref.recordName = path;
        assert ref.getName() != null;
      }
      return ref;
    }

    public EyeRef createRefWithLabel() {
      if (ref == null || ref.isEmpty()) {
        ref = createRef();
        // The label is the node's colon-joined ancestry from toString, with the user's own section
        // renamed. Example: "My Stock Screeners:Value" becomes "<user label> Screeners:Value". If
        // createRef already cached a non-empty ref, that ref is returned without this label.
        ref.recordLabel = toString();
        ref.recordLabel = ref.recordLabel.replace("My Stock Screeners", AuthService.get().getUserLabel() + " Screeners");
      }
      return ref;
    }

    @Override
    public String getPrettyDescription() {
      String label;
      // A macro description with plot variables is rendered through TermVodel; metaData, when set,
      // is appended to either form.
      if (hasVars)
        label = TermVodel.getLabel(getDescription());
      else
        label = super.getPrettyDescription();
      if (metaData != null)
        label += metaData;
      return label;
    }
    public boolean isMine() {
      return mine;
    }
    public boolean isNew() {
      return this.id == null;
    }
    @Override
    public void run() {
      // Only a node attached to a LoadTreeVodel acts; it selects itself there with events fired.
      if (getOwner() instanceof LoadTreeVodel) {
        ((LoadTreeVodel) getOwner()).setValue(this, true);
      }
    }

    @Override
    public String toString() {
      String ret = getName();
      ControlNode cur = (ControlNode) getParent();
      // Climbs ancestors until one has no name. Example: leaf "Value" under group "Growth" under
      // section "My Stock Screeners" yields "My Stock Screeners:Growth:Value".
      while (cur != null && cur.getName() != null) {
        ret = cur.getName() + ":" + ret;
        cur = (ControlNode) cur.getParent();
      }
      return ret;
    }
    /**
     * The label should be nice, but code friendly.
     */
    public String toVarName() {
      // Spaces and then every remaining non-word character in the text StringUtil.substring
      // returns become underscores, and the result is lowercased.
      return StringUtil.substring(getName(), ":", this.getType().shortLabel()).replace(" ", "_").toLowerCase()
          .replaceAll("\\W", "_");
    }
    public void update(RefVodel target) {
      // Pushes this node's cached or newly built ref into the target.
      target.setValue(createRef(), true);
    }
  }
  private LoadNode value;
  public boolean hasOwnContent;
  /**
   * Maps each name to the first macro filed under a top group starting with "Template". populate
   * uses it to describe roots of the same name, and takes the navigation tree's map when none is
   * set.
   */
  protected HashMap<String, LoadNode> templates;

  public LoadTreeVodel() {
    super();
    searchHint = "Search";
  }

  public LoadTreeVodel(String name) {
    this();
    setName(name);
  }
  public void addToGlobal(LoadNode node) {
    // populate must already have created a root named EyeConstants.GLOBAL; the node is inserted as
    // that root's first child.
    ControlNode global = roots.get(EyeConstants.GLOBAL);
    assert global != null : roots.keySet() + " should include global";
    global.insert(node, 0);
  }
  public void addToGlobal(String name, String descrip) {
    addToGlobal(new LoadNode(name, descrip, null));
  }
  public LoadNode addValue(EyeRecord data) {
    long id = data.getId();
    String name = data.getLabel();
    String descrip = data.getDescription();
    // FIXME bad assumption;
    LoadNode ret = new LoadNode(name, descrip, id);
    // Needs at least one root, since next() on an empty roots map throws NoSuchElementException.
    roots.values().iterator().next().add(ret);
    return ret;
  }
  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
    return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
  }
  public LoadNode createNode(Long id, String name, String description, String section, ControlNode parent, EyeType type) {
    assert type != null;
    LoadNode ret;
    // A missing label is logged and replaced with "unknown" so the node still appears.
    if (name == null) {
      Log.warning(description + " of type " + type + " has no label");
      name = "unknown";
    }
    // Labels containing ':' are split into nested group nodes.
    if (name.contains(":")) {
      // The split pattern swallows spaces around each colon. Example: "Growth : Large : Value"
      // under section "My Stock Screeners" makes groups keyed "<parent>#Growth" and
      // "<parent>#Growth#Large", plus a leaf "Value" searchable as "My Stock Screeners Growth
      // Large Value".
      String[] hierarcy = name.split(" *: *");
      ControlNode container = parent;
      StringBuilder key = new StringBuilder(parent.getName());
      StringBuilder sb = new StringBuilder();
      sb.append(section);
      for (int ii = 0; ii < hierarcy.length - 1; ii++) {
        String s = hierarcy[ii].trim();
        key.append("#" + s);
        sb.append(" ").append(s);
        String keyString = key.toString();
        // Groups are looked up in roots by key, so rows sharing a prefix reuse one group; they
        // also join roots, which populate later checks against templates.
        ControlNode node = roots.get(keyString);
        if (node == null) {
          node = new ControlNode(Style.actionRoot, s);
          node.setType(type);
          roots.put(keyString, node);
          node.setDescription("<HTML><body style='width:100%'>Arbitrary user group. To add a description: <ul><li>right click on the group</li><li>select <code>'add description to group'. </code> </li></ul> <br><br><br> One Warning, if you rename a group you will have to add the description again.");
          node.setPrimarySearch(type.label() + " " + keyString);
          container.addCategory(node);
        }
        container = node;
      }
      String last = hierarcy[hierarcy.length - 1].trim();
      sb.append(" ").append(last);
      ret = new LoadNode(name, last, description, id);
      ret.setPrimarySearch(sb.toString());
      ret.setSecondarySearch(description);
      ret.setDescription(description);
      ret.setType(type);
      container.add(ret);
      // The templates map must be set, as populate does. Only the first macro per name is kept,
      // and its search terms are replaced by "template".
      if (type == EyeType.macro && hierarcy[0].startsWith("Template") && !templates.containsKey(last)) {
        templates.put(last, ret);
        ret.setSecondarySearch("template");
        ret.setPrimarySearch("template");
      }
    }
    else {
      ret = new LoadNode(name, description, id);
      ret.setType(type);
      ret.setPrimarySearch(type.label() + " " + section + "  " + name);
      ret.setSecondarySearch(description);
      parent.add(ret);
    }
    // Ownership follows the section: a section starting with "My" marks the node as the user's
    // own.
    ret.mine = section.startsWith("My");
    // A macro whose description mentions "plot_" is flagged as having variables, which changes how
    // its description and ref label are shown.
    if (type == EyeType.macro && ret.getDescription() != null && ret.getDescription().contains("plot_"))
      ret.hasVars = true;
    return ret;
  }
  public final ControlNode createRoot(String name, String descrip, EyeType type) {
    // The root is registered in roots by name, so later rows whose owner matches it become its
    // children.
    ControlNode ret = addActionRoot(name, Style.actionRoot, descrip);
    ret.setType(type);
    ret.style = Style.actionRoot;
    roots.put(name, ret);
    return ret;
  }

  public void fireReload() {
    refresh(VodelRefreshEvent.DATA);
  }
  @Override
  public LoadNode getValue() {
    return value;
  }

  public void populate(EyeTable table) {
    if (templates == null)
      templates = NavService.get().navTree.templates;
    int labelIdx = table.findColumn("label");
    int descripIdx = table.findColumn("description");
    int idIdx = table.findColumn("id");
    int sectionIdx = table.findColumn("owner");
    int typeIdx = table.findColumn("type");
    // The Explorer's nodes are registered in a map of their own that replaces NavService.refs once
    // filled, so a lookup on another thread meanwhile reads the previous map whole; the nodes of
    // other trees are added to NavService.refs.
    boolean explorer = this instanceof NavTreeVodel;
    LinkedHashMap<Long, LoadNode> refs = explorer ? new LinkedHashMap<Long, LoadNode>() : NavService.get().refs;
    for (Object[] row : table.allRows()) {
      String name = (String) row[labelIdx];
      String descrip = (String) row[descripIdx];
      String section = (String) row[sectionIdx];
      Long id = (Long) row[idIdx];
      EyeType recordType = EyeType.valueOf((String) row[typeIdx]);
      // A row whose owner names no existing root defines a root itself, so root rows must come
      // before their children in the table.
      ControlNode parent = getParent(section);
      if (parent == null) {
        if (!hasOwnContent)
          hasOwnContent = name.startsWith("My ");
        createRoot(name, descrip, recordType);
      }
      else {
        LoadNode node = createNode(id, name, descrip, section, parent, recordType);
        refs.put(id, node);
      }
    }
    if (explorer)
      NavService.get().refs = refs;
    for (ControlNode kid : roots.values()) {
      // Each root, group nodes included, whose trimmed name matches a template takes that
      // template's description with "TYPE" replaced by its type label; a "SYSTEM_USE" marker
      // becomes a warning and flags the root internal.
      String key = kid.getName().trim();
      ControlNode template = templates.get(key);
      if (template != null) {
        kid.setDescription(template.getDescription().replaceAll("TYPE", kid.getType().label()));
        if (kid.getDescription().contains("SYSTEM_USE")) {
          kid.setDescription(kid.getDescription().replace("SYSTEM_USE",
              "<br>Used Internally, Please do not modify/add to this category unless you know exactly what you are doing!</br>"));
          kid.internal = true;
        }
      }
      // Roots whose names start with "Experimental" or "Depricated" are internal too, and an
      // internal root marks all of its leaves internal.
      if (key.startsWith("Experimental"))
        kid.internal = true;
      else if (key.startsWith("Depricated"))
        kid.internal = true;
      if (kid.internal) {
        for (Object leaf : kid.getLeaves())
          ((ControlNode) leaf).internal = true;
      }
    }
    // At every depth, children are ordered with non-internal nodes before internal ones and groups
    // before leaves; the comparator returns 0 for all other pairs.
    this.root.forEach(new Consumer<ControlNode>() {
      @Override
      public void accept(ControlNode t) {
        t.forEachDepthFirst(new Consumer<ControlNode>() {
          @Override
          public void accept(ControlNode t) {
            t.sort(new Comparator<ControlNode>() {
              @Override
              public int compare(ControlNode o1, ControlNode o2) {
                if (o1.internal != o2.internal)
                  return Boolean.compare(o1.internal, o2.internal);
                if (o1.isLeaf() != o2.isLeaf())
                  return Boolean.compare(o1.isLeaf(), o2.isLeaf());
                else
                  return 0;
              }
            });
          }
        });
      }
    });
  }
  public void remove(Long id) {
    // Searches the whole tree by id; an id with no node fails the assertion.
    LoadNode toRemove = select(id, root);
    assert toRemove != null : "id<" + id + "> should exist";
    toRemove.removeFromParent();
    refresh("data");
  }
  public void select(Long id) {
    // An id with no node sets the value to null, which counts as a change only if a node was
    // selected.
    setValue(select(id, this.root), false);
  }

  @Override
  public void setReadOnly(boolean b) {
    super.setReadOnly(b);
  }

  @Override
  public void setValue(LoadNode value, boolean fire) {
    // An equal value is ignored, so re-selecting the current node fires nothing; otherwise the
    // event is built with the caller's fire flag.
    if (!ObjectUtil.equals(this.value, value)) {
      this.value = value;
      new ValueChangeEvent(fire).fireOn(this);
    }
  }

  protected ControlNode getParent(String section) {
    return roots.get(section);
  }
  private LoadNode select(Long id, ControlNode cur) {
    // Depth-first search that returns the first LoadNode with a matching id; LoadNodes are treated
    // as leaves, so their own children are not searched.
    if (cur instanceof LoadNode) {
      LoadNode in = (LoadNode) cur;
      if (in.id != null && in.id.equals(id))
        return in;
    }
    else {
      for (ControlNode kid : cur) {
        LoadNode child = select(id, kid);
        if (child != null)
          return child;
      }
    }
    return null;
  }
}
