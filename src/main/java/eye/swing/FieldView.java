/*
 * Builds a Swing panel that shows one field's value through a display component placed at the
 * center inside an EditableWrapper, with an optional label or titled border and an instructions
 * line at the bottom. Calling display() creates the display first, then adds the label for the
 * vodel's label position, or uses the label text as a tooltip when the position is None. It then
 * adds instructions if there are any and pushes the current formatted value through onVodelChange.
 * Subclasses supply the editor through getEditor, which the default display returns.
 */
package eye.swing;

import eye.swing.widget.DecorativeLabel;
import eye.util.StringUtil;
import eye.util.charactoristic.Focusable;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * a unified view of a field consisting of: - a label - a display component - an editor component
 *
 */
public abstract class FieldView<GVodel extends FieldVodel> extends AbstractView<GVodel> implements Focusable,
  ValueChangeEvent.ValueChangeHandler {

  private JLabel label;
  private VodelDisplay display;
  /**
   * Placed at CENTER by the constructor; setDisplay and setEditor both hand their component to
   * this wrapper.
   */
  protected final EditableWrapper card;
  private JLabel instructions;

  public FieldView() {
    setLayout(new BorderLayout());
    Colors.makeTransparent(this);
    card = new EditableWrapper();
    add(card, BorderLayout.CENTER);
    // Registering with the shared ToolTipManager lets the getToolTipText override below, which
    // reads the vodel's tooltip, be shown even though no tooltip text is set on the panel itself.
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  /*
         *
         * Creates label for instructions
         *
         */
  public static JLabel createInstructions(String txt) {
    JLabel instructions = new JLabel(txt);
    instructions.setFont(Styles.Fonts.instructions);
    instructions.setForeground(Colors.decorative);
    instructions.setHorizontalAlignment(JLabel.LEFT);
    return instructions;
  }

  /**
   * Delegates to the display component so the tooltip matches it; display() must have run first,
   * since getDisplay() is null until then.
   */
  @Override
  public JToolTip createToolTip() { return ((JComponent) getDisplay()).createToolTip(); }

  @Override
  public final void display() {
    // The display has to exist before createLabel runs, because the label is linked to
    // getJDisplay() through setLabelFor and its tooltip.
    setDisplay(createDisplay());
    // With LabelPos.None no label component is built, and a non-empty label text becomes the
    // panel's tooltip instead.
    if (vodel.labelPos == FieldVodel.LabelPos.None) {
      if (StringUtil.notEmpty(vodel.getLabel()))
        this.setToolTipText(vodel.getLabel());
    }
    else {
      createLabel();
    }
    if (vodel.getInstructions() != null)
      updateInstructions();
    // A synthetic change event makes the new display show the current formatted value right away.
    onVodelChange(new ValueChangeEvent(false));
  }

  public void fullRefresh() {
    refresh();
    // getRoot returns null while the panel is not yet in a window, and then only refresh() runs.
    Component view = SwingUtilities.getRoot(this);
    if (view != null)
      view.repaint();
  }

  public VodelDisplay getDisplay() { return display;}

  public FieldVodel getField() {
    return vodel;
  }

  public JLabel getInstructions() {
    return instructions;
  }

  public JComponent getJDisplay() { return (JComponent) getDisplay();}

  public JLabel getLabel() {
    return label;
  }

  @Override public String getToolTipText() { return vodel.getToolTip(); }

  /**
   * Only a JLabelDisplay carries a next target; any other display ignores this call.
   */
  public void gotoNext() {
    if (getDisplay() instanceof JLabelDisplay) {
      JLabelDisplay display = (JLabelDisplay) getDisplay();
      if (display.next != null)
        display.next.requestFocus();
    }
  }
  /*
   *
   * sets the display of the class that will recieve focus after this one
   * @param next
   * the next display
   */

  public FieldView next(FieldView next) {
    ((JLabelDisplay) getDisplay()).next = (JComponent) next.display;
    // Returning the argument lets calls be chained, e.g. a.next(b).next(c) points a at b's display
    // and b at c's; the cast throws if this view's display is not a JLabelDisplay.
    return next;
  }

  public void next(JComponent next) {
    ((JLabelDisplay) getDisplay()).next = next ;
  }

  @Override
  public void onVodelChange(ValueChangeEvent ev) {
    assert (vodel != null);
    String str = vodel.formatValue();
    // Text areas keep their value as it is; for any other vodel a value is split at its first
    // colon, so "Name:Bob" becomes an HTML string whose head "Name" is a paragraph styled through
    // Styles.Fonts.s3 in color #5E0083, followed by "Bob". Values that already start with "<HTML>"
    // are not split.
    if (vodel instanceof TextAreaVodel == false) {
      if (str.contains(":") && !str.startsWith("<HTML>")/*hack.*/) {
        int i = str.indexOf(":");
        String head = str.substring(0, i);
        String tail = str.substring(i + 1);
        str = "<HTML>" + Styles.Fonts.s3("<p>" + head + "</p>", "#5E0083") + tail; //TODO: move to style
      }
    }
    getDisplay().setText(str);
  }

  public void setDisplay(VodelDisplay display) {
    this.display = display;
    // The wrapper receives the component form, so every display must also be a JComponent or the
    // cast in getJDisplay fails.
    card.setDisplay(getJDisplay());
  }

  public void setEditor(FieldEditor editor) {
    card.setEditor(editor);
  }

  @Override public void setFont(Font font) {
    // Before display() runs there is no display component, so only the panel's own font changes.
    if (getDisplay() != null)
      getJDisplay().setFont(font);
    super.setFont(font);
  }

  public void showEditor() {
    getDisplay().showEditor();
  }

  public void updateInstructions() {
    // The instructions label is created and added at the bottom once; later calls only update its
    // text.
    if (instructions == null) {
      instructions = createInstructions(vodel.getInstructions());
      add(instructions, "South");
    }
    instructions.setText(vodel.getInstructions());
  }

  public final void useFirstLetterAsShortCut() {
    // An empty label string makes charAt(0) throw; the same character serves as the label's
    // mnemonic when a label exists and as a focus shortcut for the display.
    char c = vodel.getLabel().charAt(0);
    if (getLabel() != null)
      getLabel().setDisplayedMnemonic(c);
    S.addFocusShortcut(c, getJDisplay());
  }

  protected VodelDisplay createDisplay() {
    // The default display uses the field label font, finds the current display through the vodel's
    // widget, which it casts to FieldView, takes its editor from this view's getEditor, and
    // ignores key release and key typed events.
    return new JLabelDisplay<GVodel>(vodel) {
      {
        setFont(Styles.Fonts.fieldLabel);
      }
      @Override
      public VodelDisplay getCurrent() {
        return ((FieldView) vodel.getWidget()).getDisplay();
      }

      @Override
      public ViewEditor getEditor() {
        return FieldView.this.getEditor();
      }

      @Override
      public void keyReleased(KeyEvent keyEvent) {}

      @Override
      public void keyTyped(KeyEvent keyEvent) {}
    };
  }

  protected abstract ViewEditor getEditor();

  private void createLabel() {
    label = new DecorativeLabel(Styles.Fonts.fieldLabel) {
      @Override
      public JToolTip createToolTip() {
        return getJDisplay().createToolTip();
      }
    };
    // The input font set here stays for West and Section labels; North replaces it with the north
    // label font.
    getLabel().setFont(Styles.Fonts.input);
    getLabel().setLabelFor(getJDisplay());
    getLabel().setToolTipText(vodel.getToolTip());

    // Only editable vodels get a click handler, and it reacts only when the button-1 bit is set in
    // the event modifiers.
    if (vodel.isReadOnly() == false) {
      getLabel().addMouseListener(new MouseAdapter() {
        @Override public void mouseClicked(MouseEvent e) {
          if ((InputEvent.BUTTON1_MASK & e.getModifiers()) == InputEvent.BUTTON1_MASK)
            S.setEditor(getDisplay());
        }
      });
    }
    // North puts black label text above the display and West beside it; Section draws the label as
    // a titled border and never adds the label component. Any other position throws, though
    // display() never calls this for None.
    switch (vodel.labelPos) {
      case North:
        getLabel().setText(vodel.getLabel());
        getLabel().setFont(Styles.Fonts.northLabel);
        getLabel().setForeground(Color.black);
        add(getLabel(), BorderLayout.NORTH);
        break;
      case West:
        getLabel().setText(vodel.getLabel());
        add(getLabel(), BorderLayout.WEST);
        break;
      case Section:
        setBorder(new EyeTitledBorder(vodel.getLabel()));
        break;
      default:
        throw new UnsupportedOperationException();
    }
  }
}
