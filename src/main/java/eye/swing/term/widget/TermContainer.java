/*
 * Lays out one term's widgets in a GridBagLayout, using the shared style constraints as a moving
 * cursor. addTop and nextLine place wrapped buttons and labels along rows starting at column
 * START_GRID_X, while addChild and addVerticalChild only queue child containers in bodies. pack
 * must run once the top rows are built: it gives each widget its range in focusableWrappers, marks
 * each wrapper's place within its row, then places the queued bodies either side by side under
 * their var buttons or one per row with a var label and colon. focusableWrappers, globalY and
 * logicalDepth are what TermNavigator later walks to build keyboard links.
 */
package eye.swing.term.widget;

import eye.swing.Colors;
import eye.swing.EditableWrapper;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class TermContainer extends EyePanel {
    private static final int SPACE_BETWEEN_CHILDREN = 10;
    /**
     * Given to the spacer right of the last top-row column in pack, so that spacer takes nearly
     * all extra width and the real cells stay at their preferred sizes.
     */
    public static final double MAX_EXPAND_WEIGHT = 10000000;
    public static final double MAY_EXPAND_WEIGHT = 1000;
    private static Border TERM_BORDER = new LineBorder(Color.decode("#888888"), 1);
    /**
     * Real cells start at this column, leaving column 0 free for the left spacer label that pack
     * adds.
     */
    public final int START_GRID_X = 20;
    /**
     * Ordered TermWrapper/VarWrapper entries and nested child containers; TermNavigator recurses
     * through this list, and TermView start and end indexes point into it.
     */
    public final ArrayList<JComponent> focusableWrappers = new ArrayList<JComponent>();
    public ArrayList<TermView> widgets = new ArrayList<TermView>();
    /**
     * Shared cursor for every add: gridx and gridy track the current cell, and resetStyle restores
     * the other fields without moving it.
     */
    public final GridBagConstraints style = new GridBagConstraints();
    /**
     * Child containers queued by addChild or addVerticalChild; they become components only when
     * pack calls addBody.
     */
    private final List<TermContainer> bodies = new ArrayList<TermContainer>();
    /**
     * Grid cell of this container inside its parent, written by the parent when it queues or
     * places this body.
     */
    int parentY;
    int parentX;
    /**
     * Row of this container in the whole term, assigned by TermNavigator.globalPosition.
     */
    int globalY;
    /**
     * Number of grid rows this container covers, including its nested bodies; a vertical parent
     * uses it to shift the global rows of later siblings.
     */
    int logicalDepth = 1;
    Pos wrapperPos;
    public final TermVodel vodel;
    public final TermView owner;

    /**
     * Registers with the owner first, so owner.getContainer() returns this container before any
     * child is added.
     */
    public TermContainer(TermView owner) {
        this.owner = owner;
        this.vodel = owner.vodel;
        owner.setContainer(this);
        setLayout(new GridBagLayout());
        resetStyle();
        style.gridx = START_GRID_X;
        style.gridwidth = 1;
        style.gridy = 0;
        resetStyle();
        Colors.makeTransparent(this);
    }

    /**
     * Places a vertical child on a new row: a right-anchored VarWrapper and a ":" label in columns
     * 20 and 21 if the child has a var button, otherwise an empty spacer for index 0, then the
     * body itself at column 22.
     */
    public void addBodyV(TermContainer body) {
        style.gridy++;
        style.insets.top = 3;
        style.insets.left = 0;
        style.insets.right = 0;
        style.insets.bottom = 2;
        if (body.owner.var != null) {
            // This local constraint object hides the field, so the gridx and anchor changes below
            // affect only the colon label, not the shared cursor.
            GridBagConstraints style = createVarWrapper();
            VarWrapper vc = new VarWrapper(body.owner.var);
            body.owner.var.setBorder(Styles.normalBorder);
            vc.verticalVar = true;
            vc.setOwner(body.owner);
            super.add(vc, style);
            style.gridx++;
            style.weightx = 0;
            style.anchor = GridBagConstraints.WEST;
            super.add(new DecorativeLabel(":", Styles.Fonts.op), style);
        } else {
            if (body.owner.vodel.getIndex() == 0) {
                GridBagConstraints style = createVarWrapper();
                JLabel empty = new JLabel();
                empty.setPreferredSize(new Dimension(Sizes.scale(20), Sizes.TERM_HEIGHT));
                super.add(empty, style);
            }
            // Without a var button the body spans to the end of the row.
            style.gridwidth = GridBagConstraints.REMAINDER;
        }
        style.gridx = START_GRID_X + 2;
        body.parentY = style.gridy;
        super.add(body, style);
        body.setBorder(TERM_BORDER);
    }

    /**
     * Adds the child's var button as a top-row cell, then queues its container at that button's
     * column so pack can place the body under it.
     */
    public void addChild(TermView c, TermView parent) {
        c.var = new VarButton(c.vodel, c.getContainer());
        style.weightx = 1;
        addTop(c.var, parent);

        TermContainer container = c.getContainer();
        container.parentX = style.gridx;
        bodies.add(container);
    }

    /**
     * Queues a body without adding any top-row cell; pack hands it to addBodyV because its parent
     * uses vertical layout.
     */
    public void addVerticalChild(TermView widget, TermView owningWidget) {
        TermContainer body = widget.getContainer();
        body.parentX = style.gridx;
        style.weightx = 1;
        bodies.add(body);
    }

    /**
     * Fresh constraints for column START_GRID_X on the current row, anchored east so a var label
     * sits right next to the body column.
     */
    public GridBagConstraints createVarWrapper() {
        GridBagConstraints style = new GridBagConstraints();
        style.gridx = START_GRID_X;
        style.gridy = this.style.gridy;
        style.gridwidth = 1;
        style.ipadx = 0;
        style.ipady = 0;
        style.anchor = GridBagConstraints.EAST;
        return style;
    }

    /**
     * Creates a new widget for the given vodel
     */
    public TermView createWidget(TermVodel s) {
        TermView w = new TermView(s);
        widgets.add(w);
        w.setContainer(this);
        return w;
    }

    @Override
    public Dimension getPreferredSize() {
        // A horizontal child must be at least as wide as its var button's wrapper plus 10; for
        // example a 50-pixel wrapper gives a width of at least 60.
        Dimension d = super.getPreferredSize();
        if (EditableWrapper.IGNORE_PAINT) {
            return d;
        } else {
            if (owner.var != null && !isVerticalChild()) {
                Dimension labelD = owner.var.getParent().getPreferredSize();
                d.width = Math.max(d.width, labelD.width + SPACE_BETWEEN_CHILDREN);
            }
            return d;
        }
    }

    public TermContainer getTermContainerParent() {
        if (getParent() instanceof TermContainer) {
            return (TermContainer) getParent();
        } else {
            return null;
        }
    }

    /**
     * Returns the last widget whose startIndex is at most i, assuming startIndex grows along the
     * list; with starts 0, 3 and 7, i = 5 gives the widget starting at 3, and an i below the first
     * start leaves null.
     */
    public TermView getWidgetFor(int i) {
        TermView result = null;
        for (TermView w : widgets) {
            if (w.startIndex > i) break;
            result = w;
        }
        assert result != null;
        return result;
    }

    public boolean isRoot() {
        return vodel.isRootTerm();
    }

    public boolean isVertical() {
        return owner.vodel.verticalLayout;
    }

    public boolean isVerticalChild() {
        if (owner.vodel.getParent() instanceof TermVodel) {
            return ((TermVodel) owner.vodel.getParent()).verticalLayout;
        } else {
            return false;
        }
    }

    /**
     * Moves the cursor to the first real column of the next row.
     */
    public void nextLine() {
        style.gridy++;
        style.gridx = START_GRID_X;
    }

    /**
     * max keeps the last top-row column before resetStyle; it bounds the spacers and the width of
     * the last body.
     */
    public void pack() {
        int max = style.gridx;
        updateTermWidgets();
        // Runs before the spacers and bodies are added, so at this point every component is a
        // wrapper made by addTopAux.
        updateWrapperPos();
        resetStyle();
        if (bodies.size() > 0) {
            style.fill = GridBagConstraints.NONE;
            style.anchor = GridBagConstraints.NORTHWEST;
            addHackFirstAndLastRows(max);

            // Horizontal bodies share one row under the top row; vertical ones get a fresh row
            // each inside addBodyV.
            if (!isVertical())
                style.gridy++;
            for (int i = 0; i < bodies.size(); i++) {
                TermContainer body = bodies.get(i);
                int end = calcEnd(max, i);
                addBody(body, end);
            }
        }
    }

    /**
     * Drops the right gap of a's wrapper and the left gap of b's wrapper so the two cells touch;
     * both components must sit directly inside an ItemWrapper.
     */
    public void pushTogether(JComponent a, JComponent b) {
        if (a != null) {
            ItemWrapper wrapper = (ItemWrapper) a.getParent();
            if (wrapper.getBorder() instanceof EmptyBorder) {
                Insets insets = ((EmptyBorder) wrapper.getBorder()).getBorderInsets();
                // Changes are made on a copy, and a new EmptyBorder is installed.
                insets = (Insets) insets.clone();
                insets.right = 0;
                wrapper.setBorder(new EmptyBorder(insets));
            }
        }
        if (b != null) {
            ItemWrapper wrapper = (ItemWrapper) b.getParent();
            if (wrapper.getBorder() instanceof EmptyBorder) {
                Insets insets = ((EmptyBorder) wrapper.getBorder()).getBorderInsets();
                insets = (Insets) insets.clone();
                insets.left = 0;
                wrapper.setBorder(new EmptyBorder(insets));
            }
        }
    }

    public void rerender() {
        owner.rerender();
    }

    /**
     * Empties the container and its lists and puts the cursor back on row 0, column START_GRID_X,
     * ready to be rebuilt.
     */
    public void reset() {
        removeAll();
        style.gridy = 0;
        bodies.clear();
        resetStyle();
        assert bodies.size() == 0;
        focusableWrappers.clear();
        widgets.clear();
        resetStyle();
        style.gridx = START_GRID_X;
    }

    /**
     * Leaves gridx, gridy and the top and bottom insets as they are, so the cursor position
     * survives between adds.
     */
    public void resetStyle() {
        style.anchor = GridBagConstraints.NORTHWEST;
        style.fill = GridBagConstraints.BOTH;
        style.gridwidth = 1;
        style.weightx = 100;
        style.insets.right = 0;
        style.insets.left = 0;
        style.ipadx = 0;
        style.ipady = 0;
        style.weighty = 10;
        wrapperPos = Pos.middle;
    }

    public String toString() {
        return vodel + " container";
    }

    /**
     * In a vertical-layout owner each cell starts a row at column START_GRID_X spanning 100
     * columns without stretching; otherwise it takes the next column on the current row.
     */
    ItemWrapper addTop(JComponent widget, TermView owner) {
        if (owner.vodel.verticalLayout) {
            style.gridwidth = 100;
            style.weightx = 0;
            style.ipadx = 15;
            style.fill = GridBagConstraints.NONE;
            style.anchor = GridBagConstraints.LINE_START;
            style.gridx = START_GRID_X;
        } else {
            style.gridx++;
        }
        ItemWrapper result = addTopAux(widget, owner);
        if (widget instanceof DecorativeLabel) {
            widget.setTransferHandler(new TermTransferHandler(widget, vodel));
        }
        resetStyle();
        return result;
    }

    /**
     * Horizontal body example: parentX 22 and end 24 give gridwidth 3, covering columns 22 to 24
     * under its var button.
     */
    private void addBody(TermContainer body, int end) {
        int max;
        max = body.parentX;
        if (body.isVerticalChild()) {
            addBodyV(body);
        } else {
            style.gridx = max;
            style.insets.right = 10;
            style.gridwidth = end - max + 1;
            body.parentY = style.gridy;
            super.add(body, style);
        }
        // Depth counts rows from the top of this container down to the bottom of the deepest body.
        logicalDepth = Math.max(logicalDepth, body.logicalDepth + style.gridy);
        focusableWrappers.add(body);
    }

    /**
     * Adds zero-width, term-high labels at columns max + 1 and 0 on the current row; the right one
     * takes the huge weight and absorbs spare width.
     */
    private void addHackFirstAndLastRows(int max) {
        style.weightx = MAX_EXPAND_WEIGHT;
        style.gridx = max + 1;
        JLabel comp = new JLabel();
        comp.setPreferredSize(new Dimension(0, Sizes.TERM_HEIGHT));
        super.add(comp, style);

        style.gridx = 0;
        comp = new JLabel("");
        comp.setPreferredSize(new Dimension(0, Sizes.TERM_HEIGHT));
        super.add(comp, style);
    }

    /**
     * VarButton is tested before TermButton because a VarButton is also a TermButton; plain items
     * get an ItemWrapper that is not added to the focus list.
     */
    private ItemWrapper addTopAux(JComponent widget, TermView owner) {
        ItemWrapper result;
        if (widget instanceof VarButton) {
            result = new VarWrapper((VarButton) widget);
            focusableWrappers.add(result);
        } else if (widget instanceof TermButton) {
            TermButton s = (TermButton) widget;
            result = new TermWrapper(s);
            focusableWrappers.add(result);
        } else {
            result = new ItemWrapper(widget);
        }
        result.setOwner(owner);
        super.add(result, style);
        // The recorded grid cell is read by updateWrapperPos and by TermNavigator.globalPosition.
        result.gridX = style.gridx;
        result.gridY = style.gridy;
        return result;
    }

    /**
     * A body ends one column before the next body's column; the last one reaches max + 5, so with
     * max 23 it spans up to column 28.
     */
    private int calcEnd(int max, int i) {
        int end;
        if (i == bodies.size() - 1) {
            end = max + 5;
        } else {
            TermContainer next = bodies.get(i + 1);
            end = next.parentX - 1;
        }
        return end;
    }

    /**
     * Each widget's endIndex becomes the next widget's startIndex, and the last one gets the list
     * size; starts 0 and 2 with 5 entries give the ranges [0,2) and [2,5).
     */
    private void updateTermWidgets() {
        if (widgets.size() > 0) {
            TermView lastWidget = null;
            for (int i = 0; i < widgets.size(); i++) {
                TermView widget = widgets.get(i);
                if (lastWidget != null) {
                    lastWidget.endIndex = widget.startIndex;
                }
                lastWidget = widget;
            }
            lastWidget.endIndex = focusableWrappers.size();
        }
    }

    /**
     * Nothing is marked for a vertical child with no bodies, or for a local term that is not its
     * var root.
     */
    private void updateWrapperPos() {
        if (isVerticalChild() && bodies.size() == 0 || (vodel.isLocal() && !vodel.isVarRoot())) {
            return;
        }

        int numComponents = getComponentCount();
        boolean last;
        boolean newRow;
        int currentRow = -1;
        ItemWrapper prev = null;

        for (int i = 0; i < numComponents; i++) {
            if (getComponent(i) instanceof ItemWrapper) {
                last = i == numComponents - 1;
                ItemWrapper wrapper = (ItemWrapper) getComponent(i);

                // A wrapper is first when its row differs from the previous wrapper's, and last
                // when it is the final component or the next one is on another row; rows 0, 0, 0,
                // 1 give first, middle, last, only.
                newRow = wrapper.gridY != currentRow;
                if (newRow) {
                    currentRow = wrapper.gridY;
                }

                if (!last) {
                    last = ((ItemWrapper) getComponent(i + 1)).gridY != currentRow;
                }
                if (newRow && last) {
                    wrapper.setPos(Pos.only);
                } else if (newRow) {
                    wrapper.setPos(Pos.first);
                } else if (last) {
                    wrapper.setPos(Pos.last);
                } else {
                    wrapper.setPos(Pos.middle);
                }

                prev = wrapper;
            }
        }
    }

    public enum Pos {
        first,
        middle,
        last,
        only;

        /**
         * True for a wrapper that ends its row, including one that is alone on it.
         */
        public boolean isLast() {
            return this == last || this == only;
        }
    }
}
