/*
 * Swing widget bound to one TermVodel node of the term tree: the constructor registers it as that
 * node's widget and picks its color from the node's depth. Each call* command asks the vodel to
 * change the model, rerenders the nearest ancestor view that has a widget, then moves focus or
 * editing to the term the model returned, often deferred through LazyAction. Color state in
 * topColor flows down the tree, since darken, restore and derive each recurse into every child
 * vodel's widget. Clipboard paste either sets a plain value or merges YAML into the strategy,
 * undoing the change if the merge throws.
 */
package eye.swing.term.widget;

import com.jidesoft.utils.ColorUtils;

import eye.client.yaml.StrategyDatum;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.service.ServiceEnv;
import eye.swing.ColorGen;
import eye.swing.Colors;
import eye.swing.EyeDock;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.ViewAction;
import eye.swing.ViewEditor;
import eye.swing.stock.EditorView;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.StrategyView;
import eye.swing.widget.DecorativeLabel;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Focusable;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

/**
 * A view in the page tree
 *
 * Responds to various forms of interaction
 */
public class TermView implements Focusable {
    public int childParens = 0;
    public TermContainer container;
    /**
     * startIndex is set by setContainer to the container's focusable wrapper count at attachment,
     * so it marks where this view's wrappers begin.
     */
    public int startIndex, endIndex;
    public VarButton var;
    public OpButton op;
    /**
     * Compared by identity in isDark and setTopColor, so it must hold the exact Color instance the
     * ColorGen returned.
     */
    public Color topColor;
    public ValueTermButton value;
    public TermVodel vodel;

    /**
     * Registers this view as the vodel's widget before anything else, which is what checkStructure
     * later asserts; the starting color alternates by tree depth.
     */
    public TermView(TermVodel val) {
        vodel = val;
        vodel.setWidget(this);
        topColor = getColorGen().genEvenOdd(vodel.depth);
    }

    /**
     * Climbs from term_ to the first ancestor that has a widget and rerenders that view; the
     * caller must ensure some ancestor has one, or the cast of a null parent fails.
     */
    public static void render(TermVodel term_, boolean startEditing) {
        TermVodel term = term_;
        while (term.getWidget() == null) {
            term = (TermVodel) term.getParent();
        }
        TermView view = (TermView) term.getWidget();
        view.rerender();
        if (startEditing) {
            // Reads term_'s widget again after the rerender, since it may only exist once the
            // ancestor has been rebuilt.
            TermView display = (TermView) (term_.getWidget());
            if (display != null)
                display.editIfNeeded();
        }

    }

    public ItemWrapper add(JComponent component) {
        return add(component, false);
    }

    public ItemWrapper add(JComponent component, boolean startNewTable) {
        // ignore startNewTable, since we are in a table
        return getContainer().addTop(component, this);
    }

    public ItemWrapper add(String element) {
        return add(element, false);
    }

    /**
     * The newTable flag is ignored as well; the text is wrapped in a DecorativeLabel and added
     * through the container.
     */
    public ItemWrapper add(String elem, boolean newTable) {
        DecorativeLabel label = new DecorativeLabel(elem);
        return add(label, false);
    }

    /**
     * Assigns topColor directly instead of through setTopColor, so the container UI is not
     * replaced and isDark stops matching the generator's dark color.
     */
    public void applyColorChange(float ratio) {
        topColor = ColorUtils.getDerivedColor(topColor, ratio);
        for (TermVodel child : vodel.iter()) {
            TermView term = (TermView) child.getWidget();
            term.applyColorChange(ratio);
        }
    }

    final public void callAddArg() {
        assert vodel != null;
        assert vodel.isLive();
        assert vodel.isDescendantOf(Env.getPage());

        // Finds where a new argument belongs: the nearest ancestor, or this term, that is a root
        // term or holds a sequence op.
        TermVodel parent = vodel;
        while (!(parent.isRootTerm()) && !(parent.op instanceof AbstractSeqOp)) {
            parent = (TermVodel) parent.getParent();
        }
        // may be nothing to do
        if (parent.isReadOnly())
            return;

        // A sequence op gets a new child, which is then rerendered and edited; a root term takes a
        // new clause only when its op type accepts boolean ops; otherwise nothing is added.
        if (parent.op instanceof AbstractSeqOp) {
            TermVodel child = parent.callAddChild();
            maybeRerender(child);
        } else if (parent.isRootTerm() && parent.getOpType().accepts(OpType.boolOp)) {
            AbstractRootOpJ.addClause((RootTermVodel) parent);
        }
    }

    /**
     * The parent view rerenders and then gives focus to the new sibling.
     */
    public void callAddSibling() {
        TermVodel sibling = vodel.callAddSibling();
        getParent().rerender(sibling);
    }

    /**
     * Nailed-down terms can never be renamed. Local terms get a real variable; other terms are
     * renamed, or, with a null name, have their plot flag toggled or their name editor opened.
     */
    public void callAddVar(String name, boolean plot) {
        TermView parent = getParent();
        if (vodel.isNailedDown()) {
            throw new UserException("Sorry, cannot rename " + vodel, true);
        } 
        if (vodel.isLocal()) {
            // we have an actual local variable
            final TermVodel var = vodel.callAddVar(name, plot);
            parent.rerender(vodel);

            // An empty name leaves the user to type one, so opening the new variable's name editor
            // is deferred through LazyAction after the rerender.
            if (StringUtil.isEmpty(name))
                new LazyAction() {
                    public void run() {
                        ((TermView) var.getWidget()).var.edit();
                    }

                };
        } else {
            if (name != null) {
                // For example "rsi" with plot set becomes "plot_rsi", while "plotx" is kept as it
                // is because it already starts with "plot".
                if (plot && !name.startsWith("plot"))
                    name = "plot_" + name;
                callRename(name);
            } else {
                if (plot != vodel.isPlotted())
                    setPlot(plot);
                else if (var != null && !vodel.isNailedDown())
                    var.showEditor();
            }
        }
    }

    /**
     * checkDead runs before the model change; the returned term, when not null, is rendered with
     * editing started.
     */
    public void callCut(boolean collapse) {
        vodel.checkDead();
        TermVodel next = vodel.callCut(collapse);
        if (next != null)
            render(next, true);
    }

    public void callDelete() {
        vodel.checkDead();
        TermVodel deleted = vodel.callDelete();
        if (deleted != null) {
            render(deleted, true);
        }
    }

    /**
     * A value term pointing at another term focuses that term's view; an ImportProp value or an
     * ImportOp navigates to its reference. Any other case is reported to the admin service and not
     * thrown.
     */
    public void callExplore() {
        if (vodel instanceof ValueTermVodel) {
            Object obj = vodel.getValue();

            if (obj instanceof TermVodel) {
                TermVodel rvodel = (TermVodel) obj;
                TermView rterm = (TermView) rvodel.getWidget();
                rterm.requestFocus();
            } else if (obj instanceof ImportProp) {
                ImportProp importProp = (ImportProp) obj;
                NavService.get().goForward(importProp.ref);
            }
        } else if (vodel.op instanceof ImportOp) {
            ImportOp importOp = (ImportOp) vodel.op;
            EyeRef ref = importOp.source;
            NavService.get().goForward(ref);
        } else {
            ServiceEnv.adminReport(new UserException("How did we get to call explore with " + this, false));
        }
    }

    /**
     * Expects a ValueTermVodel whose value is a TermVodel. The target and its parent are captured
     * before inlining because the inline can delete the parent.
     */
    public void callInline() {
        // go to parent
        TermVodel valueOfTerm = (TermVodel) vodel.getValue();
        TermVodel parent = (TermVodel) valueOfTerm.getParent();
        ((ValueTermVodel) vodel).callInline();
        // parent may have been deleted by the inline
        if (parent.isLive()) {
            TermView parentTerm = (TermView) parent.getWidget();
            parentTerm.rerender();
        }
        render(valueOfTerm, true);
    }

    /**
     * Inserts a new element into the argument
     */
    public void callInsert() {
        // The newborn has a widget only after the parent rerenders, so the rerender must come
        // before looking it up.
        assert vodel.op != null;
        TermView parent = getParent();
        ValueTermVodel newborn = vodel.callInsert();
        parent.rerender();
        TermView view = (TermView) newborn.getWidget();
        view.editIfNeeded();
    }

    public void callInsertOp() {
        callInsert(ControlTreeVodel.Style.op);
    }

    public void callInsertOp(Operator op) {
        callInsertOp(op, false);
    }

    /**
     * callToExpr returns the term to show; maybeRerender redraws around it and starts editing when
     * it is not this vodel.
     */
    public void callInsertOp(Operator operator, boolean unselect) {
        assert vodel.op != null;
        TermVodel term;
        term = vodel.callToExpr(operator, unselect);
        maybeRerender(term);

    }

    public void callInsertProp() {
        callInsert(ControlTreeVodel.Style.property);
    }

    /**
     * When this view's value button is the last display, the focused editor is a ValueTermEditor,
     * so the property name is typed into it and finished; otherwise the value is set directly.
     */
    public void callInsertProp(Prop propToInsert) {
        if (S.getLastDisplay() == value) {
            ValueTermEditor edit = (ValueTermEditor) (S.lastFocused);
            edit.setText(propToInsert.getName());
            edit.finish();
        } else {
            callSetValue(propToInsert);
        }
    }

    /**
     * paste can come from property concierge in which case, we are in the middle of
     * replacing our value
     */
    public final void callPaste() {
        // A null result from the model paste means nothing was pasted there, so the system
        // clipboard is tried instead.
        TermView parent = getParent();
        TermVodel next = vodel.callPaste();
        if (next != null) {
            parent.rerender();
            next.requestFocus();
        } else {
            pasteFromClipboard();
        }
    }

    /**
     * Name and nail down Name and nailing down both affect value term name!
     * 
     * @param name_
     */
    public void callRename(String name_) {
        // Stops when the vodel refuses the name. If an old name existed and the parent is a
        // variable root, the root becomes "var-" plus the new name and the dock frame's key and
        // titles follow; renaming x to y gives "var-y".
        String name = name_;
        String oldName = vodel.getName();
        name = TermVodel.formatName(name);

        if (!vodel.callRename(name))
            return;

        // if name to be removed or changed,
        if (StringUtil.notEmpty(oldName)) {
            TermVodel root = (TermVodel) vodel.getParent();
            if (root.isVarRoot()) {
                root.setName("var-" + vodel.getName());
                RootTermView op = (RootTermView) root.getWidget();
                op.getDockFrame().setKey(vodel.getName());
                op.getDockFrame().setTitle(vodel.getName());
                op.getDockFrame().setTabTitle(vodel.getName());
            }
        }

        // Names beginning with "plot_" also ask the page root to update.
        if (name != null && name.startsWith("plot_"))
            S.root.maybeUpdate();

        // Without a name button there is nothing to patch, so the whole view is rerendered;
        // otherwise only the name button's text changes.
        if (var == null)
            rerender();
        else
        // shortcut
            var.setValue(name);

    }

    /**
     * The vodel's widget is normally this view, since the constructor registered it; next is
     * whatever the model chose to show.
     */
    public final void callSetValue(Object value) {
        TermView term = (TermView) vodel.getWidget();
        TermVodel next = vodel.callSetValue(value);
        term.maybeRerender(next);
    }

    /**
     * copy out a var, let it be separately calculated
     */
    public void callTearOff() {
        // Tear-off applies only when the parent is not already a variable root and the term is not
        // nailed down; the parent view is captured before the model is restructured.
        TermVodel parent = (TermVodel) vodel.getParent();
        if (!parent.isVarRoot() && !vodel.isNailedDown()) {
            TermView pterm = (TermView) parent.getWidget();
            assert vodel.isDescendantOf(Env.getPage());
            RootTermVodel nroot = vodel.tearOffVar();
            // The new root's widget is cleared so renderRoot draws it fresh in its own window.
            nroot.clearWidget();
            pterm.rerender();
            // render a new window
            AbstractRootOpJ.renderRoot(nroot);
        }
    }

    /**
     * Mirrors the walk in callAddArg but stops on null, returning false when no root or sequence
     * ancestor exists; a root term answers by whether its current type accepts boolean ops.
     */
    public boolean canAddArg() {
        // figure out where to add arg
        TermVodel parent = vodel;
        while (parent != null && !parent.isRootTerm() && !(parent.op instanceof AbstractSeqOp)) {
            parent = (TermVodel) parent.getParent();
        }
        // now we are at parent or are done
        if (parent == null)
            return false;
        else if (parent instanceof RootTermVodel)
            return parent.getCurrentType().accepts(OpType.boolOp);
        else
            return true;
    }

    /**
     * Assert if problem
     */
    public void checkStructure() {
        // The view must be the one its vodel points to, and every non-root view needs an op button
        // or a value button.
        assert vodel.getWidget() == this : vodel.getName() + "'s widget does not match: " + vodel.getWidget();
        if (vodel.isRootTerm())
            return;
        assert op != null || value != null : "Each widget must either have a filled in value or op. The widget for "
                + vodel + " does not:" + this.toString();
    }

    /**
     * Setting a null value turns the term into a value term, which gets focus after the parent
     * rerenders.
     */
    public void convertToValue() {
        TermView parent = getParent();
        TermVodel valueTerm = vodel.callSetValue(null);
        parent.rerender();
        valueTerm.requestFocus();
    }

    /**
     * Only a visible view that is not already dark is darkened; the container's parent is
     * repainted so the new colors show.
     */
    public void darken() {
        if (container.isShowing() && !isDark()) {
            darkenColor();
            getContainer().getParent().repaint();
        }
    }

    public void edit() {
        S.setEditor(getPrimaryButton());
    }

    /**
     * back door to edit the first argument found missing.. since we do not have layout
     * inforatmion, cannot tell blanks above and below, so cannot examine spaces in between
     */
    public void editIfNeeded() {
        // Looks for the first empty value term here, then under the parent when this is an
        // operator needing arguments; editing is deferred, otherwise the primary button just takes
        // focus.
        TermView edit;
        TermVodel emptyTerm = vodel.getFirstEmptyValueTerm();
        if (emptyTerm == null && vodel.getParent() instanceof TermVodel) {
            // maybe its an operator needing arguments?
            emptyTerm = ((TermVodel) (vodel.getParent())).getFirstEmptyValueTerm();
        }
        if (emptyTerm != null) {
            // point edit at proper component
            edit = (TermView) emptyTerm.getWidget();

            final TermView valueView = edit;
            new LazyAction() {
                public void run() {
                    valueView.edit();
                }

            };
        } else {
            // focus this unit
            getPrimaryButton().requestFocus();
        }
    }

    public TermContainer getContainer() {
        return container;
    }

    /**
     * The value button wins over the op button; with neither, checkDead runs first and then
     * IllegalStateException is thrown.
     */
    public TermButton getPrimaryButton() {
        if (value != null)
            return value;
        if (op == null) {
            vodel.checkDead();
            throw new IllegalStateException(" How did " + vodel + " get no op?");
        }
        return op;
    }

    public GridBagConstraints getStyle() {
        // this is a gridbag container
        return container.style;
    }

    /**
     * Picks the dark or normal tab color for this depth from the current generator.
     */
    public Color getTabColor() {
        if (isDark())
            return getColorGen().genDarkTabEvenOdd(vodel.depth);
        else
            return getColorGen().genTabEvenOdd(vodel.depth);
    }

    public Color getVerticalBackground() {

        return getColorGen().genVerticalBackground(vodel.depth);
    }

    /**
     * Works only because setTopColor stores the generator's exact instance; a color derived by
     * applyColorChange never counts as dark.
     */
    public boolean isDark() {

        return getColorGen().genDarkEvenOdd(vodel.depth) == topColor;
    }

    /**
     * Restores colors only while the term is still in the page, and repaints only when the
     * container is visible.
     */
    public void lighten() {
        if (vodel.isDescendantOf(Env.getPage())) {
            restoreColor();
            if (getContainer().isShowing())
                getContainer().getParent().repaint();
        }
    }

    /**
     * Something has changed with this guy's value. Try to show him the new value
     */
    public void maybeRerender(TermVodel next) {
        // Climbs from next's parent to the first ancestor with a widget, or to the top of the
        // tree, and rerenders it; a term without a parent causes nothing.
        TermVodel ancestor = (TermVodel) next.getParent();
        if (ancestor != null) {
            while (ancestor.getParent() != null && ancestor.getWidget() == null) {
                ancestor = (TermVodel) ancestor.getParent();
            }
            TermView parent = (TermView) ancestor.getWidget();
            parent.rerender();
            // Editing moves only when the model handed back a different term than this one.
            if (next != vodel) {
                assert next.isDescendantOf(Env.getPage());
                TermView term = (TermView) next.getWidget();
                assert term != null;

                if (term != null) {
                    term.editIfNeeded();
                }
            }
        }
    }

    /**
     * Pastes text from the system clipboard into this value term
     */
    public void pasteFromClipboard() {
        // Only value terms accept clipboard text.
        if (!(vodel instanceof ValueTermVodel))
            return;
        try {
            Object content = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);

            String clip = (String) content;
            if (StringUtil.isBlank(clip))
                return;
            clip = clip.trim();
            // Treated as a model when it has a [] or {} pair, a ":" or "- ", and either the quoted
            // '>' text or no ">" at all; "{a: 1}" qualifies, "x > 5" does not.
            boolean mightBeModel = ((StringUtil.containsAll(clip, "[", "]")) || (StringUtil.containsAll(clip, "{", "}")))
                    && StringUtil.containsAny(clip, new String[] { ":", "- " })
                    && (clip.contains("\'>'") || !clip.contains(">"));

            if (!mightBeModel) {
                // Plain text is set when the term has a coded formatter, or when it has no "{" and
                // is at most 150 characters; a 200-character string without a formatter is
                // ignored.
                if (((ValueTermVodel) vodel).codedFormatter != null || !clip.contains("{") && clip.length() <= 150) {
                    this.callSetValue(clip.trim());
                }
            } else {
                // The snapshot gives the undo in the catch block a state to return to.
                vodel.takeSnapshot(); // save at time before change
                // we will have a new root and new values
                // so, we have to get those merged into real guys or else replace
                // in memory with the new value.

                try {
                    // A local result is set as this term's value; otherwise the merged term
                    // replaces this vodel in the tree.
                    TermVodel newValue = StrategyDatum.mergeYaml(clip);
                    if (newValue != null) {
                        if (newValue.isLocal())
                            callSetValue(newValue);
                        else
                            vodel.replaceWith(newValue, false);
                    }
                } catch (Throwable t) {
                    ((EditorView) (S.root)).undo();
                    // Any failure is undone and reported, and the method returns before the
                    // strategy refresh.
                    SwingRenderingService.get().report(t);
                    return;
                }

                // After a successful model paste the whole strategy view refreshes.
                StrategyView strat = (StrategyView) vodel.getStrategy().getWidget();
                strat.refresh();
            }

        } catch (HeadlessException|UnsupportedFlavorException|IOException e) {
            // Clipboard access errors go to the admin report, not to the user.
            ServiceEnv.adminReport(e);
        } 
    }

    @Override
    public void requestFocus() {
        // A false result from clearing the editor aborts the focus change.
        if (!S.setEditor(null))
            return;

        assert getContainer() != null;

        // note: having a focus root does not mean the page needs focus
        // for example, mmg strategies will spawn in their own root.
        assert getContainer().getFocusCycleRootAncestor() != null : vodel
                + "  should not be focused on as it has not focus cycle";

        final TermButton finalButton = getPrimaryButton();
        if (finalButton == null) {
            throw new IllegalStateException("how come " + vodel + " has no primary button?");
        }
        // A visible button gets focus now; a hidden one inside a dock first has the dock frame
        // shown by key, and focus is deferred; otherwise nothing happens.
        if (finalButton.isShowing()) {
            S.setAllowFocus(true);
            finalButton.requestFocus();// request focus for me
        } else {
            // if we happen to be the term for a prop from the property concierge,
            // force that view to pop out
            EyeDock dock = finalButton.getEyeDock();
            if (dock != null && !dock.isShowing()) {
                S.docker.showFrame(dock.getKey());
                new LazyAction() {
                    public void run() {
                        finalButton.requestFocus();
                    }
                };
            }
        }

    }

    /**
     * Find the controlling parent (maybe us) and ask that they rerender
     */
    public void rerender() {
        // Dead terms are checked first; the redraw itself is delegated to the parent view, and a
        // view without one throws.
        vodel.checkDead();
        assert vodel.isDescendantOf(Env.getPage()) : vodel + " is not part of the page";

        if (getParent() == null)
            throw new IllegalStateException("Why does " + vodel + "'s widget not have a parent?");
        getParent().rerender();
    }

    /**
     * Rerender the most relevant parent, then ask a widget to request focus after the
     * rerender
     */
    public void rerender(TermVodel next) {
        // Focus goes to next only after the redraw, so it lands on next's current widget.
        rerender();
        if (next != null) // make sure this this vodel is looked upon as new focus guy
            ((TermView) next.getWidget()).requestFocus();
    }

    public void restoreColor() {
        // Resets to the even or odd color for this depth, then repeats for every child.
        setTopColor((getColorGen().genEvenOdd(vodel.depth)));
        vodel.isDescendantOf(Env.getPage());
        for (TermVodel child : vodel.iter()) {
            assert child.isDescendantOf(Env.getPage());
            TermView term = (TermView) child.getWidget();
            term.restoreColor();
        }
    }

    public void setContainer(TermContainer term) {
        container = term;
        // Recorded before this view adds anything to the container.
        startIndex = term.focusableWrappers.size();
    }

    /**
     * Set view as plottable (or not)
     */
    public void setPlot(boolean on) {
        // Nothing changes when the plot state already matches. Turning it on for an unnamed data
        // prop on a data editor page adds the field to the plot panel and shows the Tools frame.
        if (on == vodel.isPlotted())
            return;
        if (on) {
            if (vodel.getName() == null) {
                // if we are editing a data prop, then add the field to the plot panel

                if (Env.getPage() instanceof DataEditorPage && vodel.getValue() != null
                        && vodel.getValue().getClass().equals(Prop.class)) {
                    ((DataEditorPage) Env.getPage()).cuz.addProp((Prop) vodel.getValue());
                    S.docker.showFrame("Tools");
                } else if (vodel.getName() == null)
                    callAddVar(null, true);
            } else {
                // A named term is plotted by renaming, for example "rsi" becomes "plot_rsi";
                // turning plotting off renames back to the simple name.
                callRename("plot_" + vodel.getName());
            }
        } else {
            callRename(vodel.getSimpleName());
        }
    }

    /**
     * Set the value guys, from a var reference
     * 
     */
    public void setValueToVar(TermVodel term) {
        if (vodel instanceof ValueTermVodel) {
            ValueTermVodel valueVodel = (ValueTermVodel) vodel;
            TermVodel newParent = valueVodel.callSetValue(term);
            // When the model keeps this vodel, only the button text is refreshed; otherwise the
            // new parent is rendered without starting an edit.
            if (newParent == vodel)
                value.setText(valueVodel.getFormattedValue());
            else
                render(newParent, false);
            newParent.requestFocus();
        }
    }

    /**
     * Put up dialog for us
     */
    public void showContextMenu() {
        // If the primary button is currently being edited, the editor's own context menu is shown
        // instead of the button's.
        if (getPrimaryButton() != null)
            if (S.getLastDisplay() == getPrimaryButton())
                ((ViewEditor) S.lastFocused).showContextMenu();
            else
                getPrimaryButton().showContextMenu();
    }

    public String toString() {
        // For example a view with name and op buttons prints as "widget for X{var op}".
        String result = "widget for " + vodel + "{";
        if (var != null)
            result += "var";
        if (op != null)
            result += " op";
        if (value != null)
            result += " value";
        result += "}";
        return result;
    }

    protected final void addWidgetActions(List<ViewAction> popupMenu, TermButton button) {
        // Root terms get no term actions.
        if (vodel.isRootTerm())
            return;

        addInsertsCutsAndPaste(popupMenu);

        popupMenu.add(new TermAction.ExploreFormulaAction());
        // Inlining is offered only when the value refers to another term.
        if (vodel.getValue() instanceof TermVodel) {
            popupMenu.add(new TermAction.InlineVarAction());
        }
        // setup all term actions with this view
        for (ViewAction action : popupMenu) {
            // Every TermAction in the list is bound to this view, including ones the caller put
            // there earlier.
            if (action instanceof TermAction) {
                ((TermAction) action).setView(this);
            }
        }
    }

    protected ColorGen getColorGen() {
        // Read-only takes precedence over disabled, which takes precedence over editable.
        if (vodel.isReadOnly())
            return Colors.readOnlyTerms;
        if (!vodel.isEnabled())
            return Colors.disabledTerms;
        return Colors.editableTerms;
    }

    EditorView getPageView() {
        return (EditorView) S.root;
    }

    TermView getParent() {
        return (TermView) ((TermVodel) (vodel.getParent())).getWidget();
    }

    /**
     * Place <insert> <cut> and <paste> into top part of menu
     */
    private void addInsertsCutsAndPaste(List<ViewAction> popupMenu) {
        // Naming actions are offered only for local terms.
        if (vodel.isLocal()) {
            popupMenu.add(new TermAction.AddNameAction());
            popupMenu.add(new TermAction.AddNamePlottedAction());
        }
        popupMenu.add(new TermAction.AddArgAction());
        popupMenu.add(new TermAction.DisableAction());
        popupMenu.add(new TermAction.SetToolTipAction());

        popupMenu.add(new TermAction.CutAction());
        popupMenu.add(new TermAction.CopyAction());
        popupMenu.add(new TermAction.PasteAction());
        popupMenu.add(new TermAction.DeleteAction());
    }

    /**
     * This method is called when (upon selection of a menu item, or the ins key) we
     * decide to insert an op or property into the strategy.
     */
    private void callInsert(final ControlTreeVodel.Style root) {
        // The concierge insert runs only when the primary button could become the editor, and it
        // is deferred through LazyAction.
        if (S.setEditor(getPrimaryButton())) {
            new LazyAction() {
                public void run() {
                    S.root.concierge.insertProp(root);
                }
            };
        }
    }

    private void darkenColor() {
        setTopColor((getColorGen().genDarkEvenOdd(vodel.depth)));
        for (TermVodel child : vodel.iter()) {
            TermView term = (TermView) child.getWidget();
            // Each child must already have a widget, since the recursion casts it directly.
            assert term != null : child + " should have a widget. Children are:" + vodel.castChildren();
            term.darkenColor();
        }
    }

    private void setTopColor(Color col) {
        if (topColor == col)
            return;
        topColor = col;

        // only layouts require background
        if (vodel.verticalLayout)
            container.setUI(new GradientPanelUI(topColor, Color.white));
    }

}
