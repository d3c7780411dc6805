/*
 * Holds a searchable tree of control nodes under one root, shown to Swing through a
 * DefaultTreeModel. Nodes are added directly, under named action roots, or under category nodes
 * built from colon-separated names, and a roots map lets later calls find those parents again.
 * updateSearch numbers all nodes once in breadth-first order, then filters the tree in up to three
 * passes of looser matching, and can sort afterwards. reset replaces the root, the model and the
 * roots map together, so all three keep describing the same tree.
 */
package eye.vodel.common.screen.controltree;

import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;

import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang3.StringUtils;

public class ControlTreeVodel extends Vodel {
   /**
    * Kind of each node; isRoot is true for the five constants whose names end in "Root": Root,
    * actionRoot, helpRoot, propertyRoot and opRoot.
    */
   public static enum Style {
      Root, 
      actionRoot, 
      action, 
      help, 
      helpRoot, 
      institutionalOp, 
      property, 
      institutionalProperty, 
      propertyRoot, 
      op, 
      opRoot, 
      watchlist, 
      tradingModel, 
      pickFilter, 
      stockPick, 
      course, 
      macro, 
      newItem, 
      var, 
      homework;
      
      public boolean isRoot() {
         return name().endsWith("Root");
      }
   }
   
   
   /**
    * Top node of the tree; it keeps a link back to the ControlTreeVodel that created it, which
    * getOwner returns.
    */
   public class RootNode extends ControlNode {
      
      ControlTreeVodel owner;
      
      public RootNode(ControlTreeVodel owner) {
         super(Style.Root);
         this.owner = owner;
      }
      @Override
      public ControlTreeVodel getOwner() {
         return owner;
      }
   }
   
   /**
    * Node test used by updateSearch: every non-empty term of the current clause must match, and
    * the inherited level sets how strict the match is; when all terms are empty, every node
    * passes.
    */
   private static class ControlFilter extends ControlNode.Filter {
      
      public String[] terms;
      private final boolean useRegEx;
      
      public ControlFilter(boolean useRegEx) {
         this.useRegEx = useRegEx;
      }
      public boolean include(ControlNode c) {
         assert c.getPrimarySearch() != null: " How did " + c + " get no primary search?";         
         
         // A term that is not a valid regular expression, such as one with an unbalanced bracket,
         // throws here; the error is logged and the same terms are then tried as plain text.
         if (useRegEx) {
            try {
               return includeRegEx(c);
            } catch (Throwable e) {
               Log.info(e);
            }
         }
            
            
         for (String term: terms) {
            if (!StringUtil.isEmpty(term)) {

               boolean found = false;
               
               // Level 0 needs the primary search to start with the term, level 1 uses
               // StringUtil.startsWord on it, and level 2 looks at the secondary search; any other
               // level throws.
               switch (level) {
               case 0:
                  found = StringUtils.startsWith(c.getPrimarySearch(), term);
                  break;
               case 1:
                  found = StringUtil.startsWord(c.getPrimarySearch(), term);
                  break;
               case 2:
                  if (c.getSecondarySearch() != null) {
                     found = StringUtil.startsWord(c.getSecondarySearch(), term);
                  }
                  if (!found && terms.length > 1) {
                     //with multiple terms, also accept a prefix match on the primary search
                     found = StringUtils.startsWith(c.getPrimarySearch(), term);
                  }
                  break;
               default:
                  throw ExceptionUtil.throwUnsupported();
               }
               if (!found) {
                  return false;
               }
            }
         }
         return true;
      }
      @Override
      public String toString() {
         return Arrays.toString(terms);
      }
      /**
       * Regex counterpart of include: level 0 needs a match at index 0 of the primary search,
       * level 1 a match anywhere in it, and level 2 a match anywhere in the secondary search,
       * which fails when that is null.
       */
      private boolean includeRegEx(ControlNode c) {
         for (String term: terms) {
            if (!StringUtil.isEmpty(term)) {
               
               Pattern p = Pattern.compile(term);
               

               boolean found = false;
               
               switch (level) {
               case 0:
                  Matcher m = p.matcher(c.getPrimarySearch());
                  found = m.find() && m.start() == 0;
                  break;
               case 1:
                  found = p.matcher(c.getPrimarySearch()).find();
                  break;
               case 2:
                  if (c.getSecondarySearch() != null) {
                     found = p.matcher(c.getSecondarySearch()).find();
                  }
                  break;
               default:
                  throw ExceptionUtil.throwUnsupported();
               }
               if (!found) {
                  return false;
               }
            }
         }
         return true;
      }
   }
   
   /**
    * Lets the add methods find parents again: action roots are keyed by name, and category nodes
    * by their label followed by the node type.
    */
   protected HashMap<String, ControlNode> roots;
   public ControlNode root;
   /**
    * Model given to the Swing tree; it wraps root and is rebuilt together with it in reset.
    */
   public DefaultTreeModel source;
   
   public String searchHint;
   
   /**
    * last filter term applied
    */
   public String filter;
   
   /** Whether initRank has already been assigned to the nodes */
   public boolean setupSearch;
   
   /**
    * Transfer flavor whose representation class is ControlNode, for passing nodes through
    * java.awt.datatransfer.
    */
   public static DataFlavor flavor = new DataFlavor(ControlNode.class, "Control node");
   
   
   public ControlTreeVodel() {
      reset();
      setLabel("Concierge");
      searchHint = "How may I help you?";
   }


   public ControlNode add(ControlNode node) {
      root.add(node);
      return node;
   }
   /**
    * Adds a top-level node and registers it in roots under its name, so ensureActionRoot returns
    * it instead of making a second one.
    */
   public ControlNode addActionRoot(String name, Style style, String description) {
      ControlNode n = new ControlNode(style, name);
      n.setDescription(description);
      root.add(n);
      roots.put(name, n);
      return n;
   }
   /**
    * When taskOnly is non-null, it is appended to the description as an italic HTML line.
    */
   public ControlNode addHelp(ControlNode parent, String heading, String description, String taskOnly) {
      if (taskOnly != null) {
         description = description + "<br><i>" + taskOnly + "</i>";
      }
      ControlNode c = new ControlNode(Style.help, heading, description);
      parent.add(c);
      return c;
   }
   /**
    * Treats colons in the name as a category path. For "Sector : Tech : Widget" the keys are
    * Sector, Tech and Widget: category nodes for Sector and Tech are found or created, and the
    * node, renamed Widget, is added under the last one, Tech. Names without a colon go straight
    * under root.
    */
   public ControlNode addNode(ControlNode n) {
      String t = n.getName();
      EyeType type = n.getType();
      
      ControlNode r = root;
      if (t.contains(":")) {
         // String.split drops trailing empty strings, so "Foo:" gives only Foo, and the node is
         // added under root with the name Foo.
         String[] keys = t.split(" *: *");
         
         int x = keys.length -1;
         for (int i = 0; i < x; i++) {
            String k = keys[i].trim();
            // Appending the type keeps equal labels of different node types in separate
            // categories.
            String ke = k + type;

            ControlNode cats = roots.get(ke);
            if (cats == null) {
               cats = new ControlNode(Style.actionRoot, k);
               cats.setType(type);
               roots.put(ke, cats);
               
               cats.setDescription("Arbitrary user category, add <b>Category:My Label </b> to any label to group your objects by category. <p><p> If you want to add a description to your group, create a <b>Formula</b> with the name Template:" + k );
               // Each new category is attached to root through addCategory; it is not nested in
               // the category before it.
               root.addCategory(cats);
            }  
            r = cats;
         }
         
         n.setName(keys[x]);
      }
      r.add(n);
      return n;
   }
   public ControlNode ensureActionRoot(String a, String desc) {
      ControlNode i = roots.get(a);
      if (i == null) {
         i = addActionRoot(a, Style.actionRoot, desc);
      }      
      return i;
   }
   public DefaultTreeModel getSource() {
      return source;
   }
   
   /**
    * Returns the first node, in breadth-first order from root, whose type is the same object as t
    * and whose name matches ignoring case; throws IllegalStateException when no node does.
    */
   public ControlNode require(String name, EyeType t) {
      Enumeration<?> e = root.breadthFirstEnumeration();
      while (e.hasMoreElements()) {
         ControlNode n = (ControlNode) e.nextElement();
         
         if (t == n.getType() && n.getName().equalsIgnoreCase(name)) {
            return n;
         }
      }      
      throw new IllegalStateException("Must have a node of type " + name);  
   }
   
   public void reset() {
      root = new RootNode(this);
      source = new DefaultTreeModel(root);
      roots = new HashMap<String, ControlNode>();
   }

   @Override
   public void toPrettyString(String indent, StringBuilder sb) {
      // An indent longer than one character prints only this vodel's own string; an indent of zero
      // or one character prints the whole tree.
      if (indent.length() > 1) {
         sb.append(indent + toString());
      } else {
         toPrettyString(root, indent, sb);
      }
   }
   
   /**
    * Filter the tree based on the given terms
    * @param search clauses separated by | (or OR), terms within a clause separated by :
    * @param sort whether or not to sort the tree
    * @param useRegEx attempt to use these terms as a regular expression
    */
   public void updateSearch(String search, boolean sort, final boolean useRegEx) {
      // Ranks are fixed before the first filtering, in the order the tree has at that moment.
      ensureSearchSetup();
      root.setSearchLevel(10);
      
      if (StringUtil.isEmpty(search)) {
         // With no search, the tree is sorted only when sorting is asked for and a filter was
         // active before; filter is then cleared.
         boolean sorted = sort && filter != null;
         
         filter = null;                       
         if (sorted) {
            root.sort();
         }
         return;
      }

      // Only upper-case OR and AND are treated as operators, and they are swapped before
      // lower-casing. For "apple OR pear AND ripe" this gives "apple | pear : ripe", which splits
      // into the clauses "apple" and "pear : ripe"; the second clause later splits into pear and
      // ripe.
      search = search.replace("OR", "|").replace("AND", ":").toLowerCase();

      filter = null;

      String terms[] = search.split(" *[|] *");

      ControlFilter cf = new ControlFilter(useRegEx);
            
      cf.level = 0;
      applyFilterToClauses(terms, cf);   
      
      // When the filter's filtered count stays under 50, the same clauses run again at the next,
      // looser level; no more than three passes run.
      if (cf.filtered < 50) {
         cf.level = 1;         
         applyFilterToClauses(terms, cf);
      }
      
      if (cf.filtered < 50) {
         cf.level = 2;         
         applyFilterToClauses(terms, cf);
      }
      
      filter = search;
      if (sort) {
         root.sort();
      }
   }
   protected void applyFilterToClauses(String[] terms, final ControlFilter cf) {
      // The count restarts at zero for each level and is not reset between clauses, so the 50
      // threshold covers all clauses of one pass.
      cf.filtered = 0;      
      
      for (String k : terms) {
         // Within a clause, terms are separated by a colon or a plus, and the spaces around them
         // are dropped.
         cf.terms = k.split(" *[:+] *");
         root.applyFilter(cf);
      }
      
   }
   
   /**
    * Numbers root and every node below it 0, 1, 2 and so on in breadth-first order, once per
    * vodel; nodes added after the first search get no number here.
    */
   private void ensureSearchSetup() {      
      if (! setupSearch) {
         setupSearch = true;
         int i = 0;
         Enumeration<?> e = root.breadthFirstEnumeration();
         while (e.hasMoreElements()) {
            ControlNode c = (ControlNode) e.nextElement();            
            c.initRank = i++;            
         }
      }
   }
   
   
   /**
    * Recursive dump: the root line shows this vodel's toString, every other line shows the node
    * name, and each level adds one more space of indent.
    */
   private void toPrettyString(ControlNode n, String indent, StringBuilder sb) {
      sb.append(indent);
      if (n != root) {
         sb.append(n.getName());
      } else {
         sb.append(toString());
      }
      
      final String ind2 = indent + " ";
      
      for (int x = 0; x < n.getChildCount(); x++) {

         ControlNode c = n.getChildAt(x);
         assert c != null;
         toPrettyString(c, ind2, sb);
      }
   }
   

}
