package eye.vodel.common.screen.controltree;

import eye.transfer.EyeType;
import eye.util.charactoristic.Lambda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node of a {@link ControlTreeVodel}'s tree. Besides its name and description it carries what the
 * search needs: the lower-cased texts a filter matches against, and the best (lowest) filter level
 * at which it matched.
 */
public class ControlNode extends DefaultMutableTreeNode implements Iterable<ControlNode> {

   /**
    * Decides which nodes a search keeps. Lower levels are stricter; applyFilter counts the nodes it
    * keeps in filtered.
    */
   public static abstract class Filter {
      /**
       * Given to each node this filter includes, unless the node already matched at a lower level.
       */
      public int level;
      /**
       * Never reset here, so counts add up over repeated calls.
       */
      public int filtered;

      public abstract boolean include(ControlNode node);
   }

   /** the search level of a node no filter has matched */
   private static final int UNMATCHED = 10;

   public ControlTreeVodel.Style style;

   /** internal nodes are meant for system use and sort after the others */
   public boolean internal;

   /** whether a medium sized search result shows this node opened */
   public boolean openInSearch;

   /** label shown for the node when it is closed, computed by the renderer */
   public String closedContent;

   /** position in the original breadth first order, used to restore the order after a search */
   int initRank;

   private String name;
   private String label;
   private String description;
   private EyeType type;
   private String primarySearch;
   private String secondarySearch;
   private boolean userOpened;
   /**
    * Levels below UNMATCHED count as a match in isIncluded and hasMatchedDescendant.
    */
   private int searchLevel = UNMATCHED;

   public ControlNode(ControlTreeVodel.Style style) {
      this.style = style;
   }

   public ControlNode(ControlTreeVodel.Style style, String name) {
      this(style);
      this.name = name;
   }

   public ControlNode(ControlTreeVodel.Style style, String name, String description) {
      this(style, name);
      this.description = description;
   }

   /**
    * Adds a category after the categories already here, so categories come before the other
    * children.
    */
   public void addCategory(ControlNode category) {
      int index = 0;
      // Stops at the first non-category. E.g. children [category, category, leaf] put the new
      // category at index 2.
      while (index < getChildCount() && getChildAt(index).isCategory()) {
         index++;
      }
      insert(category, index);
   }

   /**
    * Runs the lambda on this node and then, depth first, on the children of every node for which
    * it returned true.
    */
   public void apply(Lambda<ControlNode> lambda) {
      // Returning false skips the node's whole subtree.
      if (lambda.apply(this)) {
         for (ControlNode child : this) {
            child.apply(lambda);
         }
      }
   }

   /**
    * Gives every descendant the filter's level if the filter includes it and it has not matched at
    * a stricter level already.
    */
   public void applyFilter(Filter filter) {
      // Only descendants are tested, not this node. A child the filter rejects still has its own
      // children tested.
      for (ControlNode child : this) {
         if (filter.include(child)) {
            // min keeps the strictest match, so the order in which filters run does not change the
            // levels.
            child.searchLevel = Math.min(child.searchLevel, filter.level);
            filter.filtered++;
         }
         child.applyFilter(filter);
      }
   }

   /** runs the action on this node and all its descendants, children before their parents */
   public void forEachDepthFirst(Consumer<ControlNode> action) {
      // Children first, so the action reaches a parent only after all of its descendants.
      for (ControlNode child : this) {
         child.forEachDepthFirst(action);
      }
      action.accept(this);
   }

   @Override
   public ControlNode getChildAt(int index) {
      // Every child must be a ControlNode, or this and iterator throw ClassCastException.
      return (ControlNode) super.getChildAt(index);
   }

   public String getDescription() {
      return description;
   }

   public String getLabel() {
      return label;
   }

   /** all leaves under this node, in tree order */
   public List<ControlNode> getLeaves() {
      List<ControlNode> leaves = new ArrayList<ControlNode>();
      // The enumeration is postorder, so leaves come left to right.
      Enumeration<TreeNode> e = depthFirstEnumeration();
      while (e.hasMoreElements()) {
         ControlNode node = (ControlNode) e.nextElement();
         if (node.isLeaf()) {
            leaves.add(node);
         }
      }
      return leaves;
   }

   public String getName() {
      return name;
   }

   /** the tree vodel this node belongs to, known through the root of its tree */
   public ControlTreeVodel getOwner() {
      TreeNode root = getRoot();
      // The root is asked, and it must be a ControlNode. A root that does not override this
      // returns null.
      return root == this ? null : ((ControlNode) root).getOwner();
   }

   /** the description as shown to the user */
   public String getPrettyDescription() {
      // A null description shows as empty text.
      return description == null ? "" : description;
   }

   /** the text a search matches first; the lower-cased name unless set */
   public String getPrimarySearch() {
      // Lower-cased on every call, not stored. With neither text set the result is null.
      if (primarySearch == null && name != null) {
         return name.toLowerCase();
      }
      return primarySearch;
   }

   public String getSecondarySearch() {
      return secondarySearch;
   }

   /** the node's own type, or else its group's (a record outside any group has its root's) */
   public EyeType getType() {
      // Walks up until a node has a type; if none has one, the result is null.
      if (type == null && getParent() instanceof ControlNode) {
         return ((ControlNode) getParent()).getType();
      }
      return type;
   }

   /** true for the nodes right under the root */
   public boolean isFirstLevel() {
      // getLevel counts from the root, which is level 0.
      return getLevel() == 1;
   }

   /**
    * True if the last search matched this node, one of its ancestors or one of its descendants.
    */
   public boolean isIncluded() {
      // Checks this node and each ancestor up to the first parent that is not a ControlNode.
      for (TreeNode n = this; n instanceof ControlNode; n = n.getParent()) {
         if (((ControlNode) n).searchLevel < UNMATCHED) {
            return true;
         }
      }
      return hasMatchedDescendant();
   }

   public boolean isSecondLevel() {
      return getLevel() == 2;
   }

   /** whether the user opened this node himself */
   public boolean isUserOpened() {
      return userOpened;
   }

   @Override
   public Iterator<ControlNode> iterator() {
      // Iterates over a copy, so loops may remove or add children, as sort does.
      List<ControlNode> kids = new ArrayList<ControlNode>();
      for (int i = 0; i < getChildCount(); i++) {
         kids.add(getChildAt(i));
      }
      return kids.iterator();
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setPrimarySearch(String primarySearch) {
      // Stored lower-cased, so filters have to compare lower-cased text.
      this.primarySearch = primarySearch == null ? null : primarySearch.toLowerCase();
   }

   /** resets the search level of this node and all its descendants */
   public void setSearchLevel(int level) {
      // Overwrites rather than taking the min. E.g. setSearchLevel(UNMATCHED) clears the last
      // search for the whole subtree.
      searchLevel = level;
      for (ControlNode child : this) {
         child.setSearchLevel(level);
      }
   }

   public void setSecondarySearch(String secondarySearch) {
      this.secondarySearch = secondarySearch == null ? null : secondarySearch.toLowerCase();
   }

   public void setType(EyeType type) {
      this.type = type;
   }

   public void setUserOpened(boolean userOpened) {
      this.userOpened = userOpened;
   }

   /**
    * Sorts the whole tree below this node: best search match first, otherwise the original order.
    */
   public void sort() {
      sort(new Comparator<ControlNode>() {
         @Override
         public int compare(ControlNode o1, ControlNode o2) {
            // A parent ranks by the best level in its subtree, so a branch rises with a matching
            // descendant.
            int byLevel = Integer.compare(o1.getBestLevel(), o2.getBestLevel());
            // initRank breaks ties, so with all levels equal the original order comes back.
            return byLevel != 0 ? byLevel : Integer.compare(o1.initRank, o2.initRank);
         }
      });
      // Each child's subtree is sorted after the child has its place among its siblings.
      for (ControlNode child : this) {
         child.sort();
      }
   }

   /** sorts the children of this node; the sort is stable */
   public void sort(Comparator<ControlNode> comparator) {
      List<ControlNode> kids = new ArrayList<ControlNode>();
      for (ControlNode child : this) {
         kids.add(child);
      }
      // Collections.sort is stable, so equal nodes keep their current order.
      Collections.sort(kids, comparator);
      // Removing first and re-adding rebuilds the children in sorted order.
      removeAllChildren();
      for (ControlNode child : kids) {
         add(child);
      }
   }

   @Override
   public String toString() {
      // Null for a node without a name.
      return getName();
   }

   /** the best search level of this node and its descendants */
   private int getBestLevel() {
      int best = searchLevel;
      for (ControlNode child : this) {
         best = Math.min(best, child.getBestLevel());
      }
      return best;
   }

   private boolean hasMatchedDescendant() {
      for (ControlNode child : this) {
         // A child counts if it matched or anything below it did.
         if (child.searchLevel < UNMATCHED || child.hasMatchedDescendant()) {
            return true;
         }
      }
      return false;
   }

   /** categories are the nodes whose style is a root style */
   private boolean isCategory() {
      // A node with a null style is never a category.
      return style != null && style.isRoot();
   }
}
