/*
 * Tracks which properties and term variables appear as children of the tree root. Maps from each
 * prop or term to its node make membership checks and removals work without searching the tree. A
 * term is added at most once and never if it is never rendered. Var-node removal runs on the Swing
 * event thread, and when the widget is a JTree, checkTree asserts that the caller is already on
 * that thread.
 */
package eye.page.stock;

import eye.prop.Prop;
import eye.swing.SwingRenderingService;
import eye.vodel.term.TermVodel;

import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class CuzTreeVodel extends ToolTreeVodel {

    /**
     * Both maps are transient, so Java serialization skips them.
     */
    private transient HashMap<Prop, PropNode> props = new HashMap<Prop, PropNode>();
    private transient HashMap<TermVodel, VarNode> vars = new HashMap<TermVodel, VarNode>();

    public CuzTreeVodel(String name, String description) {
        setName(name);
        setLabel(name);
        root.setDescription(description);
    }

    @Override
    public void addOps() {

    }

    @Override
    public void addProps() {

    }

    public boolean addVar(TermVodel term) {
        // Returns false for never-rendered terms and terms already present, and true only when a
        // new node was added.
        if (term.isNeverRendered())
            return false;
        checkTree();
        VarNode node = vars.get(term);
        if (node != null)
            return false;
        node = new VarNode(term);
        root.add(node);
        vars.put(term, node);
        return true;
    }

    public boolean checkTree() {
        if (getWidget() instanceof JTree) {
            assert SwingUtilities.isEventDispatchThread();
        }
        // Returns true in every case; the only real check is the assertion.
        return true;
    }

    public void clear() {
        // Both maps and the root's children are cleared together so they stay in step.
        props.clear();
        vars.clear();
        root.removeAllChildren();
    }

    public boolean contains(Prop prop) {
        checkTree();
        return props.get(prop) != null;
    }

    public boolean contains(TermVodel term) {
        checkTree();
        return vars.get(term) != null;
    }

    @Override
    public void initData() {
        // Both hooks are empty here, so initialization adds nothing.
        addProps();
        addOps();
    }

    public boolean removeVar(TermVodel term) {
        checkTree();
        final VarNode node = vars.remove(term);
        if (node == null)
            return false;
        // A node already detached from its parent counts as removed without touching the tree
        // model.
        if (node.getParent() == null)
            return true;
        if (node.getParent() != null)
            SwingRenderingService.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    source.removeNodeFromParent(node);
                }
            }, true);
        return true;
    }

    @Override
    public void toPrettyString(String ls, StringBuilder sb) {
        sb.append("vars:");
        for (TermVodel v : vars.keySet()) {
            sb.append(ls + " " + v);
        }
        sb.append("props:");
        for (Prop v : props.keySet()) {
            sb.append(ls + " " + v);
        }
    }

    void addToTree(Prop p) {
        PropNode child = new PropNode(p);
        child.setName(p.getLabel());
        root.add(child);
        props.put(p, child);
    }

    PropNode getNode(Prop p) {
        return props.get(p);
    }

    boolean removeFromTree(Prop p) {
        checkTree();
        PropNode n = props.remove(p);
        if (n != null) {
            // Unlike removeVar, prop nodes are removed from the model directly on the calling
            // thread.
            source.removeNodeFromParent(n);
            return true;
        }
        return false;
    }

}
