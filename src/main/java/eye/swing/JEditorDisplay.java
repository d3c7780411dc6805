/*
 * A JEditorPane that renders a text vodel's value as HTML and stays non-editable, opening a
 * separate HTML editor on a left click or Enter when the vodel is editable. Hyperlink activations
 * are routed by prefix: http links open in the external browser, programRef links have the prefix
 * stripped and go to a launch call, and anything else goes to BrowserUtil.launchWiki. A
 * linkClicked flag makes the click that activated a link skip the editor. Optional wheel
 * delegation forwards scrolling to the nearest EyePanel ancestor, and a stored alignment is
 * reapplied after every setText.
 */
package eye.swing;

import eye.swing.widget.EyePanel;
import eye.util.StringUtil;
import eye.util.charactoristic.Focusable;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextAreaVodel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * display for a html (rich text) field
 *
 * Rules:
 * - mouse click -> show editor
 * - enter pressed -> edit text
 */
public abstract class JEditorDisplay<GVodel extends FieldVodel<String>> extends JEditorPane implements VodelDisplay, Focusable, FocusListener, KeyListener, MouseListener, HyperlinkListener, PopupMenuListener {
  /**
   * Declared as FieldVodel<String>, but the constructor accepts only a TextAreaVodel.
   */
  public final FieldVodel<String> vodel; //TextAreaVodel
  /**
   * Set by hyperlinkUpdate and cleared by the next mouseClicked, so a link click does not also
   * open the editor.
   */
  private boolean linkClicked; //kludge to avoid focusing on hyperlink click
  /**
   * setText reapplies the alignment only when it is non-zero; StyleConstants.ALIGN_LEFT is 0, so
   * left alignment counts as unset here.
   */
  public int align;

  public JEditorDisplay(final TextAreaVodel vodel) {
    super("text/html", vodel.getValue());
    assert vodel.isNormalized() : vodel + " should be normalized before being added to the ui";
    this.vodel = vodel;
    // The pane starts non-editable and non-focusable; only editable vodels are made focusable and
    // get the mouse, focus and key listeners.
    setEditable(false);
    setFocusable(false);
    Colors.makeTransparent(this);
    setBorder(Styles.notSelectedBorder);
    addHyperlinkListener(this);
    if (!vodel.isReadOnly()) {
      addMouseListener(this);
      setFocusable(true);
      setRequestFocusEnabled(true);
      addFocusListener(this);
      addKeyListener(this);
    }
    if (vodel.delegateMouseScroll) {
      addMouseWheelListener(e -> {
        Container parent = JEditorDisplay.this.getParent();
        // Walks up the parents to the nearest EyePanel; if there is none, the wheel event is
        // dropped.
        while (parent instanceof EyePanel == false) {
          parent = parent.getParent();
          if (parent == null)
            return;
        }
                /*
                 * not the same as the original target
                 */
        MouseWheelEvent mouseWheelEvent = new MouseWheelEvent(parent, e.getID(), e.getWhen(), e.getModifiers(),
          1, 1, e.getClickCount(), false, e.getScrollType(), e.getScrollAmount(),
          e.getWheelRotation());
        // The copy is aimed at the panel, fixes its position at (1,1) instead of the original
        // coordinates, and keeps the scroll type, amount and rotation.
        parent.dispatchEvent(mouseWheelEvent);
      });
    }
    setFont(Styles.Fonts.textBlock);
  }

  public static void setTextAlign(final JEditorPane editor, final int alignment) {
    assert alignment == StyleConstants.ALIGN_CENTER || alignment == StyleConstants.ALIGN_RIGHT || alignment == StyleConstants.ALIGN_LEFT || alignment == StyleConstants.ALIGN_JUSTIFIED;
    final StyledDocument doc = (StyledDocument) editor.getDocument();
    final SimpleAttributeSet attr = new SimpleAttributeSet();
    StyleConstants.setAlignment(attr, alignment);
    // Applies the alignment to every paragraph from offset 0 to the document's length; passing
    // false merges it with the existing paragraph attributes. The document must be a
    // StyledDocument for the cast to work.
    doc.setParagraphAttributes(0, doc.getLength(), attr, false);
  }

  @Override
  public JPopupMenu createContextMenu() {
    // Read-only vodels get null; mouse listeners are added only for editable vodels, so the mouse
    // path never reaches showContextMenu with a null menu. Because getVodelActions returns an
    // empty list, the menu has no items.
    if (vodel.isReadOnly())
      return null;
    JPopupMenu menu = new JPopupMenu();
    menu.addPopupMenuListener(this);
    menu.setBackground(Color.white);
    menu.setOpaque(true);
    for (ViewAction action : getVodelActions()) {
      menu.add(action);
    }
    return menu;
  }

  @Override
  public void focusGained(final FocusEvent arg0) {}

  @Override
  public final void focusLost(final FocusEvent arg0) {}

  @Override
  public VodelDisplay getCurrent() {
    // Asserts that this pane is not showing, then finds the live display through the vodel's
    // widget.
    assert !isShowing();
    return ((FieldView) vodel.getWidget()).getDisplay();
  }

  @Override
  public ViewEditor getEditor() {
    return S.getHtmlEditor();
  }

  @Override
  public String getToolTipText() {
    return vodel.getToolTip();
  }

  @Override
  public FieldVodel<String> getVodel() {
    return vodel;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final List<ViewAction> getVodelActions() {
    return ListUtil.EMPTY_LIST;
  }

  @Override
  public void goToNext(final KeyEvent e) {}

  @Override
  public void hyperlinkUpdate(final HyperlinkEvent e) {
    // Only activation events are handled; entering and leaving a link are ignored.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      linkClicked = true;
      String value = e.getDescription();
      // The "http" prefix also matches "https" links.
      if (value.startsWith("http"))
        BrowserUtil.launch(value);
      else if (value.startsWith("programRef")) {
        S.root.launch(StringUtil.substring(value, "programRef", null));
      }
      else {
        BrowserUtil.launchWiki(value);
      }
    }
  }

  @Override
  public final void keyPressed(final KeyEvent e) {
    assert S.isAllowFocus() : vodel + "should be currently focussed with " + e;
    assert vodel.getParent() != null : vodel + " should have a parent";
    // Enter opens the editor unless an earlier listener already consumed the event.
    if (!e.isConsumed()) {
      switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
          showEditor();
          break;
      }
    }
  }

  @Override
  public final void keyReleased(final KeyEvent e) {}

  @Override
  public final void keyTyped(final KeyEvent e) {}

  @Override
  public void mouseClicked(final MouseEvent e) {
    // The first click after a link activation is swallowed and the flag is reset.
    if (linkClicked) {
      linkClicked = false;
      return;
    }
    // Only clicks with the button-1 modifier bit open the editor.
    if ((InputEvent.BUTTON1_MASK & e.getModifiers()) == InputEvent.BUTTON1_MASK) {
      S.setAllowFocus(true);
      showEditor();
    }
  }

  @Override
  public void mouseEntered(final MouseEvent e) {}

  @Override
  public void mouseExited(final MouseEvent e) {}

  @Override
  public void mousePressed(final MouseEvent e) {
    // Both press and release are checked because platforms differ in which of them is the popup
    // trigger.
    if (e.isPopupTrigger()) {
      showContextMenu();
    }
  }

  @Override
  public void mouseReleased(final MouseEvent e) {
    if (e.isPopupTrigger()) {
      showContextMenu();
    }
  }

  @Override
  public void popupMenuCanceled(final PopupMenuEvent e) {}

  @Override
  public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {}

  @Override
  public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {}

  @Override
  public void requestFocus() {
    Log.fine("Request focus: " + this + " is focusable " + isFocusable(), "focus");
    super.requestFocus();

  }

  @Override
  public void setText(String value) {
    super.setText(value);
    // Setting new text rebuilds the document and drops its paragraph attributes, so a non-zero
    // alignment is applied again.
    if (align != 0)
      setTextAlign(align);
  }

  public void setTextAlign(int align) {
    this.align = align;
    setTextAlign(JEditorDisplay.this,align);
  }

  @Override
  public void showContextMenu() {
    // The menu opens just below this component, at offsets relative to it.
    createContextMenu().show(this, 0, getHeight());
  }

  @Override
  public boolean showEditor() {
    if (!vodel.isReadOnly()) {
      // Read-only vodels return false without opening anything; otherwise the result of
      // S.setEditor is passed through.
      return S.setEditor(this);
    }
    else
      return false;
  }

  @Override
  public String toString() {
    return getText();
  }

  /**
   * antialiases the graphics before painting
   */
  @Override
  protected void paintComponent(Graphics g) {
    SwingRenderingService.antiAlias(g);
    super.paintComponent(g);
  }

}
