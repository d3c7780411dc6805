/*
 * Holds the static state shared by term editing: lazily created single instances of the value,
 * variable and operator editors, the highlighted view, and the currently bolded variable.
 * resetConstants drops all of these so the next getter builds fresh editors, and it rebuilds the
 * HTML prefix used for bolding. setBoldedVar depends on that prefix, which only resetConstants
 * assigns.
 */
package eye.swing.term.widget;

import eye.swing.Colors;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.term.EditorInsertMenu;
import eye.vodel.term.TermVodel;

public class T {
  /**
   * Shared editors, each created on first request by its getter.
   */
  private static BoxEditor valueBox;
  private static BoxEditor varBox;
  private static OpEditor opCombo;
  // either a dock frame or a var button
  public static Object varBolded;

  
  /**
   * the "meem" on the screen ... the target if the user doesn't specify a
   * specifc component via mouse hover or direct clicking.
   */
  private static TermView highlighted;

  public static TermView getHighlight() {
    return highlighted;
  }

  public static OpEditor getOpCombo() {
    if (opCombo == null) {
      opCombo = new OpEditor();
    }
    return opCombo;
  }

  public static BoxEditor getValueBox() {
    if (valueBox == null) {
      valueBox = new ValueTermEditor();
    }
    return valueBox;
  }

  public static BoxEditor getVarBox() {
    if (varBox == null) {
      varBox = new VarEditor();
    }
    return varBox;
  }

  /**
   * The view is taken from the last term button shown, then the highlighted view, then the hovered
   * button's owner. null is returned when none exists, its container is missing or hidden, or its
   * vodel is killed.
   */
  public static TermView getView() {
    TermView view = null;
    
    if (S.getLastDisplay() instanceof TermButton) {
      view = (TermView) S.getLastVodel().getWidget();
    }
    else if (getHighlight() != null) {
      view = getHighlight();
    }
    else if (S.hovered instanceof TermButton) {
      view = ((TermButton) S.hovered).owner;
    }
    
    if (view == null || view.getContainer() == null
        || !view.getContainer().isShowing() || view.vodel.killed) {
        return null;
    }
    
    return view;
  }

  public static void init() {

  }

  // grab bag is boxes, borders, whatever views need
  public static void resetConstants() {
    // Cleared so the getters build new editors with the current styles.
    valueBox = null;
    opCombo = null;
    varBox = null;

    highlighted = null;
    varBolded = null;
    
    // Opening tags prepended to a tab title; the same string is later removed with replace to undo
    // the bolding.
    varBold = "<HTML><u><b  color='" + Colors.toString(Colors.varHighlight)
        + "'>";
    
    EditorInsertMenu.clearCache();
    
  }

  /**
   * First undoes the previous bolding, either by stripping the prefix from a tab title or by
   * restoring a var button's colour if it shows. It then bolds the new variable's tab, when the
   * parent is a variable root, and its var button if showing. The button overrides the tab in
   * varBolded. A null vodel only clears.
   */
  public static void setBoldedVar(TermVodel vodel) {
    
    if (T.varBolded != null) {
      
      if (T.varBolded instanceof EyeDock) {
        final EyeDock tab = (EyeDock)varBolded;
        tab.setTabTitle(tab.getTabTitle().replace(varBold, ""));
      }
      else if (T.varBolded instanceof VarButton) {
        final VarButton btn = (VarButton)varBolded;
        if (btn.isShowing()) {
          btn.setForeground(Colors.editorVar);
        }  
      }
      
    }

    T.varBolded = null;
    
    if (vodel == null) {
      return;
    }
    
    // local root variable case
    if (vodel.getParent() instanceof TermVodel) {
      TermVodel parent = (TermVodel) vodel.getParent();
      if (parent != null && parent.isVarRoot()) {
        EyeDock tab = (EyeDock) S.docker.mgr.getFrame(vodel.getName());
        if (tab != null) {
          String name = tab.getTabTitle();
          // The check keeps repeated calls from stacking the prefix.
          if (!name.contains(varBold)) {
            tab.setTabTitle(varBold + name);
          }
        }
        T.varBolded = tab;
      }
    }

    // now handle case of the button...
    final TermView owner = (TermView)vodel.getWidget();
    
    if (owner.var != null && owner.var.isShowing()) {
      final VarButton var = owner.var;
      var.setForeground(Colors.varHighlight);
      T.varBolded = owner.var;
    }

  }

  private static String varBold;

  
  public static void setHighlight(TermView newHighlight) {
    // Re-setting the same view does nothing. Otherwise the old view is lightened before the new
    // one is darkened, so only one view appears highlighted.
    if (newHighlight == highlighted) {
      return;
    }
    
    if (highlighted != null) {
      highlighted.lighten();
    }

    if (newHighlight != null) {
      newHighlight.darken();
    }
    highlighted = newHighlight;
  }

}
