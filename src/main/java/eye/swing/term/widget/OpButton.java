/*
 * Shows a term's operator as a clickable label. Its font follows the label length and its colour
 * follows the operator's institutional flag. Editing goes through the shared OpEditor from T, drag
 * and drop through a TermTransferHandler, and the context menu offers operator insertion and
 * wrapping. The tooltip explains the operator, with a note added for a vertically laid out AND.
 */
package eye.swing.term.widget;

import eye.swing.Colors;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.term.EditorInsertMenu;
import eye.util.StringUtil;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.PlaceholderOp;
import eye.vodel.term.TermVodel;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

/**
 * special case: button without child.
 *
 * Not "terms" but related.
 */
public class OpButton extends TermButton {

    public OpButton(final TermVodel vodel) {
      // The button text is the operator's label.
      super(vodel.op.getLabel(), vodel);
      StringUtil.notEmpty(vodel.op.getLabel());
      
      customizeFont(this, vodel.op);

      setTransferHandler(new TermTransferHandler(this, vodel));
    }

  /**
   * A label shorter than 2 characters gets the symbol font, so "+" uses symbolOp and "and" uses
   * op. Institutional operators get their own colour. The method is static so other labels can
   * share the styling.
   */
  public static void customizeFont(JLabel label, Operator op) {
    if (op.getLabel().length() < 2) {
      label.setFont(Styles.Fonts.symbolOp);
    }
    else {
      label.setFont(Styles.Fonts.op);        
    }
    
    if (op.isInstitutional) {
      label.setForeground(Colors.institutionalOp);
    }
    else {
      label.setForeground(Colors.op);
    }
      
  }

    /**
     * Inserting an operator is delegated to the owning view.
     */
    public void callSetOp(Operator op) {
      ((TermView)owner).callInsertOp(op);
    }

    @Override
    public EyePopupMenu createContextMenu() {
      // Read-only terms get no menu at all.
      if (vodel.isReadOnly()) {
        return null;
      }
      
      final EyePopupMenu pop = createContextMenuWidget();

      final EditorInsertMenu insert = new EditorInsertMenu((TermView) vodel
          .getWidget());

      // Only when the last focused component is an OpEditor with changed text does the menu offer
      // wrapping this term with that text.
      if (S.lastFocused instanceof OpEditor) {
        final OpEditor opEditor = (OpEditor) S.lastFocused;
        if (opEditor.isDirty()) {
          EyeMenuItem wrap = new EyeMenuItem("Wrap with '" + opEditor.getText()
              + "'", "shift ENTER", pop) {

            @Override
            public void actionPerformed(ActionEvent e) {
              opEditor.callInsert();
            }
          };

          pop.add(wrap);
        }

      }

      pop.add(new TermAction.InsertOpAction());
      pop.add(insert.wrap);
      addActionsToMenu(pop);
      return pop;

    }

    @Override
    public VodelDisplay getCurrent() {
      // Precondition: this button is not on screen; the replacement display is the op button of
      // the vodel's current view.
      assert(!isShowing());
      return ((TermView)vodel.getWidget()).op;
    }
    
    @Override
    public ViewEditor getEditor() {
      // All op buttons share one lazily created OpEditor.
      return T.getOpCombo();
    }

    public String getHandle() {
      // A non-local term is identified by its name, and a local term by its operator label.
      if (!vodel.isLocal()) {
        return vodel.getName();  
      }
      else {
        return ((TermVodel)vodel).op.getLabel();
      }
    }

    @Override
    public String getToolTipText() {

      // In debug mode the default tooltip is kept. Otherwise a custom tooltip takes precedence,
      // then the vertical-AND note, then the operator's own tooltip.
      if (TermNavigator.DEBUG) {
        return super.getToolTipText();
      }
    
      if (vodel.hasCustomTooltip()) {
        return vodel.getToolTip();  
      }

      // hack for a PRETTY use case.
      if (((TermVodel)vodel).verticalLayout && ((TermVodel)vodel).op == Ops.AND) {
        return ((TermVodel)vodel).op.getToolTip() + 
          "<hr/>To improve readability, a  top-level <b>and</b> (like this " +
              "one) is displayed vertically with the label \"Match all...</b>";
      }
      else {
        return ((TermVodel) vodel).op.getToolTip();
      }

    }

    @Override
    public boolean isInput() {
      // Counts as an input when the operator is still a placeholder.
      return ((TermVodel)vodel).op instanceof PlaceholderOp;
    }

  }
