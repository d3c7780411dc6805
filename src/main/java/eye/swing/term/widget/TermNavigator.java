/*
 * Sets up keyboard focus moves for nested term containers by storing links on each TermButton
 * ahead of time. visit finds the navigator installed on the focus cycle root, clears its state and
 * runs four passes over focusableWrappers in order: tabVisit links previous and next input
 * buttons, globalPosition numbers global rows and records the first button of each row, arrowVisit
 * sets up, down, left and right from those rows, and fillInArrows fills the gaps left. The focus
 * callbacks then follow those links, but while DISABLE is set they return fixed components without
 * reading them.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;

import javax.swing.JComponent;

public class TermNavigator extends FocusTraversalPolicy {
    public static boolean DEBUG;
    public static boolean DISABLE = true;
    /**
     * Size of the per-row arrays, so global row numbers must stay below 300, and below 299 for
     * fillInArrows, which reads the row after.
     */
    private static final int MAX_TERM_LENGTH = 300;
    private JComponent previous;
    /**
     * Buttons seen since the last input button; the next input button becomes their next target.
     */
    private final ArrayList<TermButton> waitingForNext = new ArrayList<TermButton>();
    /**
     * Per global row, the last focusable button placed so far, used for left and right links.
     */
    TermButton[] lastBox = new TermButton[MAX_TERM_LENGTH];
    /**
     * Per global row, the first button met by globalPosition, used for up and down links.
     */
    TermButton[] firstBox = new TermButton[MAX_TERM_LENGTH];
    int globalY;
    int globalX;

    public TermNavigator() {
        DEBUG = false;
    }

    /**
     * Depth-first search from startIndex for the first wrapper, or the first input one when
     * activeOnly is set; nested containers are searched from index 0, and a container that runs
     * out continues in its parent just after itself, so only the root can end the search with
     * null.
     */
    public static TermWrapper get(TermContainer container, int startIndex, boolean activeOnly) {
        ArrayList<JComponent> widgets = container.focusableWrappers;
        for (int i = startIndex; i < widgets.size(); i++) {
            JComponent component = widgets.get(i);
            TermWrapper content;
            if (component instanceof TermContainer) {
                content = get((TermContainer) component, 0, activeOnly);
            } else {
                content = (TermWrapper) component;
            }

            if (content != null
                    && (!activeOnly || content.content.isInput())) {
                return content;
            }
        }
        if (container.isRoot()) {
            return null;
        } else {
            TermContainer parent = container.getTermContainerParent();
            return get(parent, parent.focusableWrappers.indexOf(container) + 1, activeOnly);
        }
    }

    /**
     * The order is required: arrowVisit reads globalY and firstBox written by globalPosition, and
     * fillInArrows reads the up links that arrowVisit sets.
     */
    public static void visit(TermContainer c) {
        if (!c.vodel.isDescendantOf(Env.getPage())) {
            return;
        }
        FocusTraversalPolicy policy = c.isFocusCycleRoot() ? c.getFocusTraversalPolicy() : c.getFocusCycleRootAncestor().getFocusTraversalPolicy();
        assert policy instanceof TermNavigator : "While does " + c + " not part of the term navigation";
        TermNavigator navigator = (TermNavigator) policy;
        navigator.previous = null;
        navigator.waitingForNext.clear();
        navigator.lastBox = new TermButton[MAX_TERM_LENGTH];
        navigator.firstBox = new TermButton[MAX_TERM_LENGTH];
        navigator.globalY = 0;
        navigator.tabVisit(c);
        navigator.globalPosition(c);
        navigator.arrowVisit(c);
        navigator.fillInArrows(c);
    }

    private static TermContainer getContainer(Container defaultComponent) {
        while (!(defaultComponent instanceof TermContainer)) {
            defaultComponent = defaultComponent.getParent();
        }
        return (TermContainer) defaultComponent;
    }

    /**
     * When enabled and focus is allowed, the answer is the next link that tabVisit stored on the
     * button for aComponent.
     */
    public Component getComponentAfter(Container aContainer, Component aComponent) {
        if (DISABLE) {
            return aContainer;
        }
        Log.fine("after " + aComponent + " is focusable:" + S.isAllowFocus(), "focus");
        if (!S.isAllowFocus()) {
            return null;
        }
        return getButton(aComponent).next;
    }

    public Component getComponentBefore(Container aContainer, Component aComponent) {
        if (DISABLE) {
            return aComponent;
        }
        if (!S.isAllowFocus()) {
            return null;
        }
        Log.fine("before " + aComponent, "focus");
        return getButton(aComponent).previous;
    }

    public Component getDefaultComponent(Container aContainer) {
        if (DISABLE) {
            return S.root;
        }
        Log.fine("Default component of  " + aContainer, "focus");
        if (!S.isAllowFocus()) {
            return null;
        }
        TermContainer container = getContainer(aContainer);
        TermWrapper content = get(container, 0, true);
        if (content != null) {
            return content.content;
        } else {
            return null;
        }
    }

    public Component getFirstComponent(Container aContainer) {
        if (DISABLE) {
            return S.root;
        }
        if (!S.isAllowFocus()) {
            return null;
        }
        Log.fine("First component of  " + aContainer, "focus");
        return getDefaultComponent(aContainer);
    }

    public Component getLastComponent(Container aContainer) {
        if (DISABLE) {
            return S.root;
        }
        if (!S.isAllowFocus()) {
            return null;
        }
        Log.fine("last " + aContainer, "focus");
        return null;
    }

    /**
     * Walks up the parents to the nearest button or wrapper; reaching a container first yields its
     * first input button, and running out of parents throws.
     */
    TermButton getButton(Component aComponent) {
        Component component = aComponent;
        while (true) {
            if (component == null) {
                throw new IllegalStateException(aComponent + " was no supported in the tab ordering");
            } else if (component instanceof TermButton) {
                return (TermButton) component;
            } else if (component instanceof TermWrapper) {
                return ((TermWrapper) component).content;
            } else if (component instanceof TermContainer) {
                return get((TermContainer) component, 0, true).content;
            } else {
                component = component.getParent();
            }
        }
    }

    /**
     * The row above is the container's own var button for a horizontal child, else the first
     * button of the previous global row; each button points up to it, but that button's down is
     * set only once, to the first button met.
     */
    private void arrowVisit(TermContainer container) {
        TermButton s = null;
        int y = container.globalY;
        if (container.owner.var != null && !container.isVerticalChild()) {
            s = container.owner.var;
        } else if (y > 0) {
            s = firstBox[y - 1];
        }
        for (JComponent component : container.focusableWrappers) {
            if (component instanceof TermWrapper) {
                TermButton firstOnRow = ((TermWrapper) component).content;

                firstOnRow.up = s;
                if (s != null) {
                    if (s.down == null) {
                        s.down = firstOnRow;
                    }
                }
                if (firstOnRow instanceof VarButton) {
                    // A var button points down to its owner's primary button rather than to the
                    // rows below.
                    firstOnRow.down = firstOnRow.owner.getPrimaryButton();
                }

                TermButton lastOnRow = lastBox[y];
                firstOnRow.left = lastOnRow;
                if (lastOnRow != null) {
                    lastOnRow.right = firstOnRow;
                }
                // Only focusable buttons are recorded, so a left link skips buttons that cannot
                // take focus.
                if (firstOnRow.isFocusable()) {
                    lastBox[y] = firstOnRow;
                }
            } else if (component instanceof TermContainer) {
                arrowVisit((TermContainer) component);
            }
        }
    }

    /**
     * A button below a var button takes that var button's missing left and right links, and any
     * button still without a down link gets the first button of the next global row.
     */
    private void fillInArrows(TermContainer container) {
        int y = container.globalY;
        TermButton nextFirst = firstBox[y + 1];
        for (JComponent component : container.focusableWrappers) {
            if (component instanceof TermWrapper) {
                TermButton content = ((TermWrapper) component).content;
                if (content.up instanceof VarButton) {
                    if (content.left == null) {
                        content.left = ((VarButton) content.up).left;
                    }
                    if (content.right == null) {
                        content.right = ((VarButton) content.up).right;
                    }
                }
                if (content.down == null) {
                    content.down = nextFirst;
                }
            } else if (component instanceof TermContainer) {
                fillInArrows((TermContainer) component);
            }
        }
    }

    /**
     * Wrappers get the container row plus their grid row; in a vertical container each body moves
     * later rows down by its depth minus one, so parentY 1 with depth 3 moves the next body at
     * parentY 2 to row 4.
     */
    private void globalPosition(TermContainer container) {
        boolean vertical = container.isVertical();
        int gy = container.globalY;
        for (JComponent component : container.focusableWrappers) {
            if (component instanceof TermWrapper) {
                TermWrapper content = (TermWrapper) component;
                content.globalY = gy + content.gridY;
                if (firstBox[gy] == null) {
                    firstBox[gy] = content.content;
                }
            } else if (component instanceof TermContainer) {
                TermContainer body = (TermContainer) component;
                body.globalY = gy + body.parentY;
                if (vertical) {
                    gy += body.logicalDepth - 1;
                }

                globalPosition(body);
            } else {
                throw new IllegalStateException("Why is a component of type " + component.getClass().getSimpleName() + " in the focusable list?");
            }
        }
    }

    /**
     * Each button's previous is the last input seen; with input A, non-input B and input C, A and
     * B both get C as next and both B and C get A as previous.
     */
    private void tabVisit(TermContainer container) {
        for (JComponent component : container.focusableWrappers) {
            if (component instanceof TermWrapper) {
                TermButton s = ((TermWrapper) component).content;
                s.previous = previous;
                if (s.isInput()) {
                    for (TermButton button : waitingForNext) {
                        button.next = s;
                    }
                    waitingForNext.clear();
                    previous = s;
                }
                waitingForNext.add(s);
            } else if (component instanceof TermContainer) {
                tabVisit((TermContainer) component);
            } else {
                throw new IllegalStateException("Why is a component of type " + component.getClass().getSimpleName() + " in the focusable list?");
            }
        }
    }
}
