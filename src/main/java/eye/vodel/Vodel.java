package eye.vodel;

import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.SwingRenderingService;
import eye.util.ExceptionUtil;
import eye.util.NamedObject;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.charactoristic.Focusable;
import eye.util.collection.ListUtil;
import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerManager;
import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;
import eye.util.event.handler.AlertEvent;
import eye.util.logging.Log;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * Vodel are the glue between Env and eye services. A vodel is simply a named
 * object which other eye services (such as rendering) can use to get its state
 * (such as what are its children).
 * 
 * Every vodel can be registered in {@link Env} by its name, so it is always
 * accessible for nodes to communicate with each other through its name.
 */
public abstract class Vodel extends NamedObject implements HasHandlers, AlertEvent.HasAlertHandlers,
        VodelRefreshEvent.HasVodelRefreshHandlers, Cloneable, Iterable<Vodel> {

    /** Holds the children of this node */
    public class Children<V extends Vodel> implements Iterable<V> {

        /** ordered list of children, without regard to where they come from */
        private ArrayList<V> list = new ArrayList<V>();

        public void addAll(List<? extends Vodel> toAdd) {
            // Iterates over a copy because add() detaches each vodel from its previous parent,
            // which would change the source list if it is that parent's child list.
            for (Vodel v : ListUtil.copy(toAdd)) {
                add(v);
            }
        }

        /** moves all children of the given vodel to this one */
        public void addAll(Vodel router) {
            // Copied first because each add() removes the vodel from the router's own list, which
            // would break direct iteration over it.
            for (Vodel v : new ArrayList<Vodel>(router.children.list)) {
                add(v);
            }
        }

        /** Only adds the link, doesn't actually attach to the vodel */
        public void addStepChild(V scion) {
            list.add(scion);
        }

        /** Adds the new child at the given index, or at the end if index is -1 */
        @SuppressWarnings("unchecked")
        public void adopt(int index, V child) {
            if (index == -1) {
                list.add(child);
            } else {
                list.add(index, child);
            }
            child.parent = Vodel.this;
        }

        /**
         * asserts that the given vodel is the parent of this node, and that
         * the same holds recursively for all descendants
         */
        public boolean assertGoodParentLinks(Vodel parentCandidate) {
            assert getParent() == parentCandidate : getParent() + " should be the parent of " + this;

            for (Vodel chi : children) {
                chi.children.assertGoodParentLinks(Vodel.this);
            }
            return true;
        }

        /** clears the widgets of all my children and their descendants */
        public void clearWidgets() {
            for (Vodel v : this) {
                v.clearWidget();
            }
        }

        /**
         * Dumps the children in a flat list from depth first search recursively
         */
        @SuppressWarnings("unchecked")
        public void dump(List<Vodel> flattener) {
            flattener.add(Vodel.this);
            for (Vodel vodel : this) {
                vodel.children.dump(flattener);
            }
        }

        /**
         * Dumps the children in a flat list from depth first search recursively
         */
        @SuppressWarnings("unchecked")
        public void dump(List<Vodel> flattener, Class clazz) {
            if (clazz.isAssignableFrom(Vodel.this.getClass())) {
                flattener.add(Vodel.this);
            }
            for (Vodel vodel : this) {
                vodel.children.dump(flattener, clazz);
            }
        }

        /**
         * Utility to retrieve the fields, recursively, and of only the fields,
         * encompassed by this tree's nodes.
         */
        @SuppressWarnings("unchecked")
        public Iterable<FieldVodel<?>> fields() {
            List<FieldVodel<?>> fields = new ArrayList<FieldVodel<?>>();
            addToLeafIterator(fields);
            return fields;
        }

        @SuppressWarnings("unchecked")
        public V get(int index) {
            return (V) list.get(index);
        }

        public int indexOf(Vodel kid) {
            return list.indexOf(kid);
        }

        public Iterator<V> iterator() {
            return list.iterator();
        }

        /** removes all children */
        public final void removeAll(boolean kill) {
            // Always takes index 0 because both kill and remove drop the child from this list; the
            // loop ends only when the list is empty.
            while (list.size() > 0) {
                Vodel child = list.get(0);
                if (kill && !child.isGlobal()) {
                    child.kill(true);
                } else {
                    remove(child);
                }
            }
        }

        public int size() {
            return list.size();
        }

        public void swap(V first, V second) {
            int firstIndex = list.indexOf(first);
            int secondIndex = list.indexOf(second);

            assert firstIndex > -1;
            assert secondIndex > -1;

            list.set(firstIndex, second);
            list.set(secondIndex, first);
        }

        /** swaps a child of this vodel with a child of another vodel */
        public void swapRemote(V local, V remote) {
            int index = list.indexOf(local);
            Vodel priorParent = remote.getParent();
            ArrayList remoteList = priorParent.children.list;
            int remoteIndex = remoteList.indexOf(remote);

            assert index > -1;
            assert remoteIndex > -1;

            list.set(index, remote);
            remote.parent = Vodel.this;

            remoteList.set(remoteIndex, local);
            local.parent = priorParent;
        }

        /** completely swaps the child lists of this vodel, with that remote one */
        public void swapWith(Vodel router) {
            ArrayList tempChildren = router.children.list;
            router.children.list = (ArrayList) list;
            list = tempChildren;
            for (Object v : router.children.list) {
                ((Vodel) v).parent = router;
            }
            for (V v : list) {
                v.parent = Vodel.this;
            }
        }

        /**
         * runs the visitor over this vodel and its descendants and returns its
         * result
         */
        public Object visit(VodelVisitor vodelVisitor) {
            process(vodelVisitor);
            return vodelVisitor.result;
        }

        /**
         * Recursively collects all field vodels under this tree's nodes,
         * without descending into the fields themselves.
         */
        @SuppressWarnings("unchecked")
        private void addToLeafIterator(List<FieldVodel<?>> fields) {
            for (int i = 0; i < getChildCount(); i++) {
                Vodel next = getChild(i);
                if (next instanceof FieldVodel) {
                    fields.add((FieldVodel<?>) next);
                } else {
                    next.children.addToLeafIterator(fields);
                }
            }
        }

        private void process(VodelVisitor vodelVisitor) {
            if (vodelVisitor.stopped) {
                return;
            }
            boolean visitChildren;
            if (vodelVisitor.clazz == null || vodelVisitor.clazz.isAssignableFrom(Vodel.this.getClass())) {
                visitChildren = vodelVisitor.beginVisit(Vodel.this);
            } else {
                visitChildren = true;
            }
            // Reset before walking the children so a removal recorded earlier, outside this visit,
            // is not mistaken for one made by the visitor.
            lastRemovedIndex = -1;
            if (visitChildren) {
                for (int i = 0, n = list.size(); i < n; i++) {
                    getChild(i).children.visit(vodelVisitor);
                    // a child was removed during the visit; revisit this index
                    if (lastRemovedIndex >= 0 && lastRemovedIndex < (i + 1)) {
                        i--;
                        n = children.list.size();
                        lastRemovedIndex = -1;
                    }
                }
            }
            vodelVisitor.endVisit(Vodel.this);
        }
    }

    private static class NormalizeVisitor extends VodelVisitor {
        @Override
        public boolean beginVisit(Vodel vodel) {
            return vodel.beginNormalize();
        }

        @Override
        public void endVisit(Vodel element) {
            element.endNormalize();
            element.normalized = true;
        }
    }

    private static final NormalizeVisitor normalizeVisitor = new NormalizeVisitor();

    /**
     * When true, clearing a widget also releases the resources of the widget
     * itself.
     */
    public static boolean CLEAN_MEMORY = true;

    /** Allows global vodels to be killed */
    public static boolean CAN_KILL_GLOBAL = false;

    /** local vodels are not registered in Env by their name */
    private boolean isLocal = false;

    /**
     * global vodels are shared, and are not killed or cleared along with
     * their parents
     */
    public boolean global;

    /** where in the tree we are located, if anywhere */
    Vodel parent;

    /** my associated widget in the swing tree, only non null if rendered */
    private transient Object widget;

    /** label associated with my widget */
    private String label;

    /** flag for whether I might normally have a widget, but am hidden */
    private boolean hidden;

    /** index of the most recently removed child, used while visiting */
    private int lastRemovedIndex;

    /** only non-null when we need to force this value */
    private Boolean disabled;

    /** only non-null when we need to force this value */
    private Boolean readOnly;

    /**
     * only non-null when we need to force this value, otherwise it is
     * inherited from the parent
     */
    private Boolean neverRendered;

    /**
     * after normalizing is performed, this flag will be set
     */
    private boolean normalized;

    private String toolTip;

    /** if true, I have been killed, which means I may be GCed at any time */
    public boolean killed;

    /** what handlers I have put onto widgets */
    transient List<HandlerRegistration> widgetRegistrations = new ArrayList<HandlerRegistration>();

    transient Children<Vodel> children = new Children<Vodel>();

    /** where my handlers go, including the widget's handlers */
    transient HandlerManager handlerManager = new HandlerManager(this);

    /** which page this vodel is "allowed" to appear on */
    private int pageHash;

    public void add(int index, Vodel child) {
        checkDead();
        assert child != null : this + " cannot add a null child to itself";
        assert child != this : child + " may not be added to itself";

        // A vodel has at most one parent, so it is detached from the old one first; the isAllowed
        // check runs only after this.
        if (child.parent != null) { // we are moving from one parent to
                                    // another
            child.parent.remove(child);
        }
        assert isAllowed(child) : "Child " + child + " may not be added to " + this;

        children.adopt(index, child);
        // A child added to an already normalized tree is normalized at once, so it gets a name and
        // the current page hash like its new siblings.
        if (normalized) {
            child.normalize();
        }
        onAdd(index, child);
    }

    public final <S extends Vodel> S add(S child) {
        add(-1, child);
        return child;
    }

    public final void add(Vodel ... children) {
        for (Vodel c : children) {
            add(c);
        }
    }

    /**
     * creates a copy of this vodel, without its children, which is local
     */
    public <MyModel extends Vodel> MyModel mirror() {
        Vodel mirror = copy();
        mirror.setLocal(true);
        return (MyModel) mirror;
    }

    public void addAfter(Vodel target, Vodel child) {
        // If target is not a child, indexOf gives -1 and the child is inserted at index 0.
        add(children.indexOf(target) + 1, child);
    }

    public HandlerRegistration addAlertHandler(AlertEvent.AlertHandler handler) {
        return addHandler(handler, AlertEvent.AlertHandler.class);
    }

    public HandlerRegistration addVodelRefreshHandler(VodelRefreshEvent.VodelRefreshHandler handler) {
        return addHandler(handler, VodelRefreshEvent.TYPE);
    }

    @SuppressWarnings("unchecked")
    public <X extends Vodel> List<X> castChildren() {
        return (List<X>) children.list;
    }

    /**
     * throws if this vodel has been killed
     */
    public void checkDead() {
        if (killed) {
            throw new IllegalStateException("Should not be accessing a dead vodel: " + this + "is global:"
                    + isGlobal());
        }
    }

    public void clearWidget() {
        checkDead();
        assert !isGlobal();
        if (widget != null) {
            for (HandlerRegistration r : widgetRegistrations) {
                r.removeHandler();
            }
            widgetRegistrations.clear();
            if (CLEAN_MEMORY) {
                if (widget instanceof AbstractView) {
                    ((AbstractView) widget).clear();
                } else if (widget instanceof JComponent) {
                    SwingRenderingService.get().killWidget((JComponent) widget);
                }
            }
            widget = null;
        }
        // global children keep their widgets
        for (int i = 0; i < children.size(); i++) {
            Vodel child = children.get(i);
            if (!child.isGlobal()) {
                child.clearWidget();
            }
        }
    }

    /**
     * creates a new, non-attached copy of me, without children
     * 
     */
    @SuppressWarnings("unchecked")
    public <MyModel extends Vodel> MyModel copy() {
        // clone() is shallow, so the children, parent, handler manager and widget registrations
        // are replaced, and the widget cleared, to keep the copy from sharing them with the
        // original.
        try {
            Vodel result = (Vodel) clone();
            result.children = result.new Children<Vodel>();
            result.parent = null;
            result.handlerManager = new HandlerManager(result);
            result.widgetRegistrations = new ArrayList<HandlerRegistration>();
            result.widget = null;

            // The raw name is set directly so the copy does not try to register a name the
            // original already holds, which setName would reject.
            result.setRawName(getName());
            result.setLocal(isLocal());

            return (MyModel) result;
        } catch (CloneNotSupportedException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Used by complex vodels to create child vodels that are important "fields"
     * within them. Uses the qualified name: name-suffix.
     * 
     * The created child takes over my locality, and is made readonly
     */
    @SuppressWarnings("unchecked")
    public <X extends Vodel> X createPart(String suffix, Vodel child) {
        child.setLocal(isLocal());
        child.setName(getName() + "-" + suffix);
        // Set before add() so the child's read-only state is forced even while attached to this
        // parent.
        child.setReadOnly(true); // presumption is part widgets will not be
                                 // edited separately from their whole
        add(child);
        return (X) child;
    }

    @Override
    public void fireEvent(AbstractEyeEvent<?> event) {
        handlerManager.fireEvent(event);
    }

    @SuppressWarnings("unchecked")
    public <W extends Vodel> W getChild(int index) {
        return (W) children.get(index);
    }

    public int getChildCount() {
        assert isLive();
        return children.size();
    }

    /**
     * note that this iterator cannot be used for removing/adding while in the
     * loop.
     * 
     */
    public Children getChildren() {
        checkDead();
        return children;
    }

    public int getHandlerCount(Class<? extends EventListener> type) {
        return handlerManager.getHandlerCount(type);
    }

    public int getIndex() {
        return getParent() == null ? -1 : getParent().children.indexOf(this);
    }

    public String getLabel() {
        return label;
    }

    public <W extends Vodel> W getLastChild() {
        return children.size() == 0 ? null : (W) children.get(children.size() - 1);
    }

    public <W extends Vodel> W getParent() {
        return (W) parent;
    }

    public PageVodel getRootVodel() {
        return Env.getPage();
    }

    public String getToolTip() {
        if (!isGlobal() && getParent() == null) {
            return "bad tool tip." + getName() + " should no longer be visible";
        }
        return toolTip;
    }

    public <W> W getWidget() {
        checkDead();
        return (W) widget;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * true if live, and either never normalized or normalized on the current
     * page
     * 
     */
    public boolean isCurrent() {
        // A page hash of 0 means the vodel was never normalized and counts as current on any page.
        return (pageHash == 0 || Env.getPageHash() == pageHash) && isLive();
    }

    public boolean isDescendantOf(Vodel aunt) {
        Vodel ancestor = this;
        while (ancestor != null) {
            if (ancestor == aunt) {
                return true;
            } else {
                ancestor = ancestor.getParent();
            }
        }
        return false;
    }

    public boolean isEnabled() {
        if (disabled != null) {
            return !disabled;
        }
        // A forced value wins; otherwise enablement is inherited, and a vodel without a parent is
        // enabled.
        return parent == null ? true : parent.isEnabled();
    }

    public boolean isGlobal() {
        return global;
    }

    public boolean isLastChild() {
        if (getParent() == null) {
            throw new IllegalStateException(this + " has no parents, so cannot ask if it is the last child");
        }

        ArrayList l = getParent().children.list;
        return (l.get(l.size() - 1) == this);
    }

    public boolean isLive() {
        return !killed;
    }

    public final boolean isLocal() {
        return isLocal;
    }

    public Boolean isNeverRendered() {
        checkDead();
        if (neverRendered != null) {
            return neverRendered;
        }
        return parent == null ? false : parent.isNeverRendered();
    }

    public boolean isNormalized() {
        return normalized;
    }

    public boolean isOnlyChild() {
        checkDead();
        return parent == null || parent.getChildCount() == 1;
    }

    public boolean isReadOnly() {
        checkDead();
        if (readOnly != null) {
            return readOnly;
        }
        // Read-only state is not inherited across a DataVodel parent or from a missing parent.
        return parent == null || parent instanceof DataVodel ? false : parent.isReadOnly();
    }

    public final boolean isRegistered() {
        checkDead();
        return !isLocal && getName() != null && isCurrent();
    }

    public boolean isRendered() {
        checkDead();
        return widget != null;
    }

    public boolean isTermDisabled() {
        return disabled == Boolean.TRUE;
    }

    public boolean isVisible() {
        checkDead();
        return !hidden;
    }

    public Iterator<Vodel> iterator() {
        checkDead();
        return children.iterator();
    }

    /**
     * removes itself from its parent, deregisters its name and releases its
     * handlers, widget and children; optionally kills the non-global children
     * 
     */
    public void kill(boolean withChildren) {
        // Killing twice is a no-op.
        if (killed) {
            return;
        }
        if (isGlobal() && !CAN_KILL_GLOBAL) {
            throw new IllegalStateException("Killed global vodel:" + this);
        }

        // Removal from the parent must come before children is set to null below.
        if (parent != null) {
            parent.remove(this);
            assert parent == null;
        }

        // isRegistered calls checkDead, so the name is released before killed is set.
        if (isRegistered()) {
            setName(null);
        }

        if (withChildren) {
            // Non-global children are killed; global ones are only detached.
            children.removeAll(true);
        }

        handlerManager.kill();
        widgetRegistrations = null;
        widget = null;
        children = null;
        killed = true;
        parent = null;
    }

    /**
     * Normalizes this vodel and its descendants, naming them and marking them
     * with the current page hash
     */
    public final void normalize() {
        checkDead();
        children.visit(normalizeVisitor);
    }

    public Vodel previousSibling() {
        int index = getIndex();
        // A first child has no previous sibling; with no parent, getIndex is -1 and the parent
        // access below fails.
        if (index == 0) {
            Log.info(parent.toPrettyString());
            throw new IllegalStateException(this + " must have a previous sibling");
        }
        return parent.getChild(index - 1);
    }

    public final void refresh(String property) {
        refresh(property, null);
    }

    public void refresh(String property, Object value) {
        checkDead();
        if (isRendered()) {
            VodelRefreshEvent e = new VodelRefreshEvent(property, value, this);
            Env.getRenderingService().refresh(e);
        }
        else {
            Log.fine(this + " did not refresh " + property + " as it is not rendered", "server.update");
        }
    }

    public final void remove(int i) {
        checkDead();
        remove(children.list.get(i));
    }

    public boolean remove(Vodel child) {
        checkDead();
        child.parent = null;
        // Recorded so that a visit in progress over this node's children can detect the removal
        // and revisit the shifted index.
        lastRemovedIndex = children.list.indexOf(child);
        assert lastRemovedIndex > -1 : "Cannot remove" + child + " from " + this
                + ", as it wasn't a child to begin with";
        boolean removed = children.list.remove(child);
        assert removed : child + " should be a child of  " + this;
        return true;
    }

    public final boolean removeFromParent() {
        if (parent != null) {
            return parent.remove(this);
        } else {
            return false;
        }
    }

    public final <H extends EventListener> void removeHandler(H handler, Class<H> type) {
        handlerManager.removeHandler(type, handler);
    }

    /**
     * removes a child, adding replacement directly at that index
     * 
     */
    public final void replace(Vodel child, Vodel replacement) {
        int index = children.list.indexOf(child);
        // The index is taken before removal so the replacement lands exactly where the child was.
        assert index != -1;
        remove(child);
        add(index, replacement);
    }

    /**
     * replaces this vodel with another in my parent, optionally handing over
     * my registered name
     * 
     */
    public void replaceWith(Vodel replacement, boolean keepName) {
        assert getParent() != null;
        getParent().replace(this, replacement);
        // The name is released before being given to the replacement, since setName refuses a name
        // already held in Env.
        if (keepName && isRegistered()) {
            String temp = getName();
            setName(null);
            replacement.setName(temp);
            replacement.setLocal(false);
        }
    }

    public final void reportErrorMessage(String alert) {
        fireEvent(new AlertEvent(alert, true));
        Env.getRenderingService().report(alert);
    }

    public final void reportResetMessage() {
        fireEvent(AlertEvent.CLEAR);
    }

    public final void reportSuccessMessage(String alert) {
        fireEvent(new AlertEvent(alert, false));
    }

    public void requestFocus() {
        Focusable focusable = (Focusable) getWidget();

        if (focusable == null) {
            ServiceEnv.adminReport(this + " has no view so cannot be focused on");
        } else {
            focusable.requestFocus();
        }
    }

    public String requireLabel() {
        assert assertRequired("label", label);
        return label;
    }

    public String requireName() {
        assert assertRequired("name", getName());
        return getName();
    }

    public void setEnabled(boolean enabled) {
        // Compared against the effective (possibly inherited) value, so a refresh fires only when
        // what is shown changes.
        boolean changed = enabled != isEnabled();
        disabled = !enabled;
        if (changed) {
            refresh("enabled", Boolean.valueOf(enabled));
        }
    }

    public void setLabel(String label) {
        if (!ObjectUtil.equals(label, this.label)) {
            this.label = label;
            refresh("label", label);
        }
    }

    /** Set it to local, and it won't be registered anymore */
    public void setLocal(boolean newIsLocal) {
        if (newIsLocal == isLocal) {
            return;
        }
        if (newIsLocal) {
            if (getName() != null) {
                Env.deregister(this);
            }
        } else {
            if (getName() != null && !global) {
                Env.register(this);
            }
        }
        isLocal = newIsLocal;
    }

    @Override
    public void setName(String name) {
        String old = getName();
        // Local vodels are never kept in Env, so their name is set without any registration
        // checks.
        if (isLocal()) {
            setRawName(name);
        } else {
            if (ObjectUtil.equals(old, name)) {
                return;
            }

            if (name == null && old == null) {
                return;
            }

            // A name already held in Env is refused: by this vodel it is an internal error, by
            // another it is reported to the user.
            if (name != null && Env.get(name) != null) {
                if (this == Env.get(name)) {
                    throw new IllegalStateException("Already registered by that name");
                } else {
                    throw new UserException(name + " has already been used", true);
                }
            }

            if (old != null) {
                Env.deregister(this);
            }
            setRawName(name);
            if (name != null) {
                Env.register(this);
            }
        }
    }

    public void setNeverRendered(Boolean neverRendered) {
        this.neverRendered = neverRendered;
    }

    public void setReadOnly(boolean readOnly) {
        // Boxes the argument; the early return is skipped when no value has been forced yet, so
        // the first call always forces and refreshes.
        Boolean old = readOnly;
        if (this.readOnly != null && this.readOnly == old) {
            return;
        }
        this.readOnly = old;
        refresh("readOnly", old);
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    public void setVisible(boolean visible) {
        // No change in visibility means no refresh.
        if (hidden == !visible) {
            return;
        }
        hidden = !visible;
        if (isRendered()) {
            refresh("visible", Boolean.valueOf(visible));
        }
    }

    @SuppressWarnings("unchecked")
    public void setWidget(Object widget) {
        // A vodel can hold at most one widget; it must be cleared with null before another is set.
        assert this.widget == null || widget == null : this + " should not have two widgets";
        this.widget = widget;
    }

    /**
     * return the vodels as an indented list
     * 
     */
    public void toPrettyString(String prefix, StringBuilder buf) {
        if (VodelConfig.SHOW_LOCALS || !isLocal()) {
            buf.append(prefix + toString());
        }

        String afterPrefix;
        if (prefix.length() == 0) {
            afterPrefix = "\n";
        } else {
            afterPrefix = prefix + "  ";
        }
        if (VodelConfig.SHOW_READ_ONLY && isReadOnly()) {
            buf.append("(readonly)");
        }
        for (Vodel child : this) {
            child.toPrettyString(afterPrefix, buf);
        }
    }

    /**
     * shows the name with the type, or the type alone for anonymous vodels
     */
    @Override
    public String toString() {
        String s = getName();
        // A blank or null name is shown as anonymous, e.g. "Anon-" followed by the type.
        return s == null || s.trim().length() == 0 ? "Anon-" + getType() : getName() + "<" + getType() + ">";
    }

    /**
     * This method returns the <code>HandlerRegistration</code> for the handler
     * that was added, in case it is required later, for example if it does not
     * need to receive events for the entire lifetime of the application.
     */
    protected final <HandlerType extends EventListener> HandlerRegistration addHandler(HandlerType handler,
            Class<HandlerType> type) {
        HandlerRegistration register = handlerManager.addHandler(type, handler);
        // The handler is added before the dead check; registrations made while rendering are
        // tracked so clearWidget can remove them.
        checkDead();
        if (Env.isRendering()) {
            widgetRegistrations.add(register);
        }
        return register;
    }

    protected void assertNotRendered() {
        assert !isRendered() : "Cannot call this method after the vodel has been rendered";
    }

    /** a visitor is already set up to visit myself and my kids */
    protected boolean beginNormalize() {
        normalizeName();
        // Stamped so isCurrent can tell whether this vodel belongs to the page now shown.
        pageHash = Env.getPageHash();
        return true;
    }

    protected void endNormalize() {
    }

    @Override
    protected String getTypeSuffix() {
        return "Vodel";
    }

    protected boolean isAllowed(Vodel child) {
        return true;
    }

    protected void normalizeName() {
        if ((getName() == null) && !isLocal) {
            onComputeName();
        }
    }

    /** invoked right after the child is added to the tree */
    protected void onAdd(int index, Vodel child) {
    }

    /**
     * asks the naming service to create a name for this vodel
     * 
     */
    protected final void onComputeName() {
        try {
            Env.getNamingService().createName(this);
        } catch (Exception e) {
            throw new IllegalStateException(getClass().getSimpleName() + " could not create a name", e);
        }
    }

    protected boolean typeIsOneOf(Vodel widget, String... types) {
        for (String type : types) {
            if (widget.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

}
