/*
 * Edits one term as text in a JTextField, with a JIDE list-hint popup that offers suggestions from
 * the term's vodel. doBegin records the starting text in originalText and current, resets the
 * column count, fills the field and selects it. Each key release stores the trimmed text in
 * current and reopens the hints when it changed, and isDirty compares current against
 * originalText. Tab, Enter and the arrow keys at the field edges commit through finish() and then
 * move focus to a neighbouring display component. Escape discards the edit through doCleanup and
 * returns focus to the term's button.
 */
package eye.swing.term.widget;

import com.jidesoft.hints.AbstractListIntelliHints;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyleRange;

import eye.page.stock.EyeRef;
import eye.prop.Prop;
import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.ViewAction;
import eye.util.DataEntryException;
import eye.util.Namable;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.term.ClassifyCode;
import eye.vodel.term.Operator;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermSuggestor;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListModel;

abstract public class BoxEditor<GTerm extends TermVodel>
    extends TermEditor<GTerm, JTextField, TermButton> implements S.EyeInput {

  /**
   * Popup configured in the constructor with no delay, no automatic popup and caret following, so
   * it opens only when updateAutoSuggest calls showHints.
   */
  private AbstractListIntelliHints intellihints;
  /**
   * First menu item added to the help menu; addToAll sets it once and never replaces it.
   */
  JMenuItem selectedItem;
  /**
   * Help menu built lazily by getAll on first request.
   */
  private JPopupMenu all;
  /**
   * Column count last applied by resize; doBegin resets it to 0 so the first resize of an edit
   * always sets the columns, and afterwards it only grows.
   */
  private int size;
  /**
   * Text at the start of the edit; current starts equal to it, and any difference makes isDirty
   * true.
   */
  protected String originalText;
  protected String current;

  public BoxEditor() {
    this(new JTextField());
  }

  @SuppressWarnings("unchecked")
  public BoxEditor(JTextField input) {
    setInput(input);
    // the coming maps overwrite the default keystroke mappings
    input.getInputMap().put(ViewAction.getKeyStroke("control shift O"), "Nothing");
    input.getInputMap().put(ViewAction.getKeyStroke("control X"), "Nothing");
    input.getInputMap().put(ViewAction.getKeyStroke("control C"), "Nothing");
    input.getInputMap().put(ViewAction.getKeyStroke("control V"), "Nothing");
    input.getInputMap().put(ViewAction.getKeyStroke("DELETE"), "Nothing");
    input.getInputMap().put(ViewAction.getKeyStroke("INSERT"), "Nothing");
    // MyHints is an inner class, so it reads this editor's input and calls its doSelect, finish
    // and createSuggestions.
    intellihints = new MyHints(input);
    intellihints.setShowHintsDelay(0);
    intellihints.setAutoPopup(false);
    intellihints.setFollowCaret(true);
    input.setFont(Styles.Fonts.input);
  }

  /**
   * Asks the owning view to add a variable, passing the typed text as its name only when the text
   * changed and its formatted form matches the TermInfo.var pattern; otherwise the name is null.
   * The raw current text is passed, and the formatted name serves only for the check. With no
   * owning view, only cleanup runs.
   */
  public final void createNewVar(boolean paren) {

    TermView v = display.owner;

    String newName = null;

    boolean haveText = v != null && ObjectUtil.notEquals(originalText, current);

    if (haveText) {
      newName = TermVodel.formatName(current);
      haveText = TermInfo.var.matches(newName);
    }

    if (haveText) {
      // Read before cleanup() so the name passed on is the text from before the editor is cleaned
      // up; cleanup always runs before callAddVar in both branches.
      String newName2 = current; // CACHE
      cleanup();
      v.callAddVar(newName2, paren);
    }
    else {
      cleanup();
      if (v != null) {
        v.callAddVar(null, paren);
      }
    }
  }

  @Override
  public void doKeyPressed(KeyEvent e) {
    try {
      if (!KeyStrokeUtil.hasModifier(e)) {
        switch (e.getKeyCode()) {

          case KeyEvent.VK_TAB:
          case KeyEvent.VK_ENTER:
            // With the popup open, Tab or Enter first applies the selected hint and then commits
            // and moves to display.next.
            if (intellihints.isHintsPopupVisible()) {
              Object o = intellihints.getSelectedHint();
              if (o != null) {
                doSelect(o);
              }
            }
            maybeNavigateTo(display.next, e, true);
            break;

          case KeyEvent.VK_UP:
          case KeyEvent.VK_DOWN:
            // While the popup is open, Up and Down are left to the hint list.
            if (!intellihints.isHintsPopupVisible()) {
              maybeNavigateTo(e.getKeyCode() == KeyEvent.VK_UP ? display.up
                  : display.down, e, true);
            }
            break;

          case KeyEvent.VK_RIGHT:
          case KeyEvent.VK_LEFT:
            // Arrows leave the field only with no selection and the caret at an edge: for text
            // "abc", Right moves away only at caret 3, and Left only at caret 0.
            if (StringUtil.isEmpty(input.getSelectedText())) {
              if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                if (input.getCaretPosition() == input.getText().length()) {
                  maybeNavigateTo(display.right, e, true);
                }
              }
              else {
                if (input.getCaretPosition() == 0) {
                  maybeNavigateTo(display.left, e, true);

                }
              }
            }
            break;
          case KeyEvent.VK_ESCAPE:
            // The button is held before doCleanup so focus can be returned to it after the edit is
            // discarded.
            TermButton stable = (TermButton) display;
            doCleanup();
            stable.requestFocus(); // editor has been released; simply remove
            // the change
            break;
          default:
            super.doKeyPressed(e);

        }

      }
      else {
        super.doKeyPressed(e);
      }
    }
    catch (DataEntryException e2) {
      reportKey(e2.getMessage());
    }

  }

  @Override
  public void doKeyReleased(KeyEvent e) {
    super.doKeyReleased(e);
    updateAutoSuggest();
  }

  public JPopupMenu getAll() {
    if (all == null) {
      all = new JPopupMenu();

      all.setFocusable(true);

      addToAll("All properties start with upcase, so try 'D' for instance");
      addToAll("All variables start with lowercase");
      addToAll("Operators are all over the place, try 'e' for instance");

    }
    return all;
  }

  public String getText() {
    return input.getText();
  }

  @Override
  public boolean isDirty() {
    // current holds trimmed text after the first key release, so it stays clean until the trimmed
    // text differs from the starting text.
    return !ObjectUtil.equals(current, originalText);
  }

  public void setText(String t) {
    input.setText(t);
    resize();
  }

  /**
   * Hands the lookup to the vodel; MyHints.updateHints keeps the popup closed when the list is
   * empty.
   */
  protected ArrayList createSuggestions(String word) {
    return vodel.getSuggestions(word);
  }

  @Override
  protected void doBegin() {
    super.doBegin();
    // Order matters: the original text is captured first, size is zeroed before setText so resize
    // widens the field, and selectAll makes the first keystroke replace the text.
    originalText = getEditText();
    current = originalText;
    size = 0;
    setText(originalText);

    input.selectAll();

  }

  @Override
  // this is for explicit 'done', versus TermEditor.doCleanup()
  // which is more forced
  protected abstract void doFinish();

  /**
   * Turns an accepted hint into field text. An EyeRef with record id 42 becomes "Import_42". The
   * checks run in this order, so a value of several types takes the first matching branch, and any
   * other type throws IllegalStateException.
   */
  protected void doSelect(Object o) {
    if (o instanceof EyeRef) {
      input.setText("Import_" + ((EyeRef) o).getRecordId());
    }
    else if (o instanceof ClassifyCode) {
      ClassifyCode bean = (ClassifyCode) o;
      input.setText(bean.getName());
    }
    else if (o instanceof Namable) {
      String name = ((Namable) o).getName();
      input.setText(name);
    }
    else if (o instanceof String) {
      input.setText(o.toString());
    }
    else {
      throw new IllegalStateException(o.getClass() + " was not expected");
    }
  }

  protected abstract String getEditText();

  /**
   * Widens the field to text length plus 3 columns and never shrinks it during an edit. Empty text
   * counts as 5, or 10 for a value term whose parent shows its body on its own line. Trace: size 0
   * with empty text gives length 5 ≥ 0, so 8 columns. Length 6 < 8 changes nothing, and length 8 ≥
   * 8 gives 11. The minimum size is pinned to the preferred size and the docker is relaid out.
   */
  protected void resize() {
    int length = input.getText().length();
    if (length == 0) {
      length = 5;
      if (vodel instanceof ValueTermVodel
          && vodel.getParent() instanceof TermVodel && 
          ((TermVodel) vodel.getParent()).isBodyOnOwnLine()) {
        length = 10;
      }
    }

    if (length >= size) {
      size = length + 3;
      input.setColumns(size);

      input.setMinimumSize(input.getPreferredSize());
      S.docker.revalidate(); // relayout the displays for the new size
    }
  }

  protected void updateAutoSuggest() {
    // Compares trimmed text, so keys that only add leading or trailing spaces, or move the caret,
    // do not reopen the hints.
    String word = input.getText().trim();
    if (!word.equals(current)) {
      current = word;
      S.resetContextMenu();
      intellihints.showHints(true);
    }
  }

  /**
   * Adds an informational entry whose action does nothing.
   */
  private void addToAll(String title) {
    Action a = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {

      }
    };
    a.putValue(Action.NAME, title);
    JMenuItem last = all.add(a);
    if (selectedItem == null) {
      selectedItem = last;
    }
  }

  /**
   * essentially, force the finish() and then when completed, move the focus to
   * the next field.
   * 
   * @param target
   * @param e
   * @param required
   *          --> if not required and no target given, do nothing
   */
  private void maybeNavigateTo(JComponent target, KeyEvent e, boolean required) {
    if (!required && target == null) {
      return;// do nothing
    }
    // Consuming the event keeps the text field from handling the key as well, for example moving
    // the caret or inserting text.
    e.consume();

    // Display, vodel and parent are captured before finish(), because the focus choice below
    // depends on where the vodel sat before the commit.
    TermButton last = display;
    TermVodel lastVodel = last.getVodel();
    TermVodel lastParent = (TermVodel) lastVodel.getParent();

    // Focus requests are blocked while finish runs. They are re-enabled below only after finish
    // succeeds and the vodel still has a widget.
    S.setAllowFocus(false);
    if (finish()) {

      // A vodel with no widget after finishing has no view left to focus.
      if (lastVodel.getWidget() == null) {
        return;// all finished
      }

      S.setAllowFocus(true);

      // a hidden target button is replaced by the primary button of its view
      if (target != null && !target.isShowing() &&
          target instanceof TermButton) {        	
        TermButton button = (TermButton) target;
        TermView widget = (TermView)button.vodel.getWidget();
        if (widget != null) {
          target = widget.getPrimaryButton();
        }
      }
      
      // If the vodel is still attached, focus goes to the target when it shows, otherwise to the
      // vodel's own view. A vodel detached by the commit hands focus to its former parent's view.
      if (lastVodel.getParent() != null) {
        if (target != null && target.isShowing()) {
          target.requestFocus();
        }
        else {
          ((TermView) lastVodel.getWidget()).requestFocus();
        }
      }
      else {
        if (lastParent != null && lastParent.getWidget() != null) {
          ((TermView) lastParent.getWidget()).requestFocus();
        }
      }

    }
  }

  /**
   * Connects the JIDE hint popup to this editor: it supplies suggestions, reports whether the
   * popup is open, and applies chosen hints.
   */
  public class MyHints extends AbstractListIntelliHints {
    public String lastHinted;

    public MyHints(JTextField jtf) {
      super(jtf);
    }

    /**
     * Choosing a hint from the popup sets the text and commits at once.
     */
    @Override
    public void acceptHint(Object o) {
      doSelect(o);
      finish();
    }

    @Override
    public boolean isHintsPopupVisible() {
      // Counts as visible only when the popup component exists, is visible and is actually on
      // screen.
      return getDelegateComponent() != null
          && getDelegateComponent().isVisible()
          && getDelegateComponent().isShowing();
    }

    @Override
    public boolean updateHints(Object o) {
      String word = input.getText();
      if (StringUtil.notEmpty(word)) {
        if (word.equals(lastHinted)) {
          return false;
        }
      }
      S.resetContextMenu();

      ArrayList a = createSuggestions(word);
      if (a.size() == 0) {
        getList().setSelectedIndex(-1);
        return false;
      }
      else {
        setListData(a.toArray());
        getList().setSelectedIndex(0);
        return true;
      }

    }

    @Override
    protected JList createList() {
      // Builds the popup list with a renderer that colours operators, properties, variables and
      // references differently.
      return new JList() {

        {
          setFont(Styles.Fonts.autoCorrect);
          final StyleRange sRefStyle = new StyleRange(Colors.editorPropRef);
          final StyleRange sOpStyle = new StyleRange(Colors.op);
          final StyleRange sVarRef = new StyleRange(Colors.varHighlight);
          setCellRenderer(new StyledListCellRenderer() {
            {
              setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            }

            @Override
            protected void customizeStyledLabel(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
              // The renderer is reused for every cell, so the previous cell's styles are removed
              // first.
              clearStyleRanges();

              if (value instanceof Operator) {
                addStyleRange(sOpStyle);
                setText(((Operator) value).getSignature());
              }
              else if (value instanceof Prop) {
                addStyleRange(sRefStyle);
                setText(((Prop) value).getLabel());
              }
              else if (value instanceof TermVodel) {
                addStyleRange(sVarRef);
                setText(((TermVodel) value).getSimpleName());
              }
              else if (value instanceof EyeRef) {
                addStyleRange(sRefStyle);
                setText(((EyeRef) value).getLabel());
              }
              else if (value instanceof TickerService.Ticker) {
                setText(((TickerService.Ticker) value).getAutoSuggestText());
              }
              else if (value != null) {
                setText(value.toString());
              }

            }
          });
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
          // A zero size for an empty model collapses the popup instead of showing a blank box.
          if (getModel().getSize() == 0) {
            return new Dimension(0, 0);
          }
          return super.getPreferredScrollableViewportSize();
        }

        @Override
        public String getToolTipText(MouseEvent e) {
          // The tooltip comes from TermSuggestor for the item under the mouse.
          int loc = locationToIndex(e.getPoint());
          ListModel m = getModel();
          Object o = m.getElementAt(loc);
          return TermSuggestor.getToolTip(o);
        }

        @Override
        public int getVisibleRowCount() {
          int modelSize = getModel().getSize();
          // Shows at most the default row count, and fewer for short lists: 3 suggestions with a
          // default of 8 gives 3 rows.
          return modelSize < super.getVisibleRowCount() ? modelSize
              : super.getVisibleRowCount();
        }

      };

    }
  }

}
