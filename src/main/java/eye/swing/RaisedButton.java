/*
 * A button that is its own action handler: init sends each click to the subclass's actionPerformed
 * and passes any throwable to ServiceEnv.report, so failures do not reach the event loop. wrap
 * places the button inside a panel of a given color with a border in a darker shade, and
 * actionWrap adds a bold font, a 20x20 icon and white text.
 */
package eye.swing;

import com.jidesoft.swing.PartialLineBorder;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.swing.ImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public abstract class RaisedButton extends JButton implements ActionListener {



  public RaisedButton() {
    init();
  }

  public RaisedButton(ImageIcon icon, String toolTip) {
    super(icon);
    setToolTipText(toolTip);
    init();
    // The foreground color is set after init.
    setForeground(Colors.input);
  }

  public RaisedButton(String string) {
    super(string);
    init();
  }

  public RaisedButton(String string, String toolTip) {
    this(string);
    setToolTipText(toolTip);

  }

  public EyePanel actionWrap(String icon, Color c) {
    setFont(getFont().deriveFont(Font.BOLD));
    setIcon(ImageUtil.getScaledIcon(icon, 20, 20));
    return wrap(c, Color.white);
  }

  public EyePanel wrap(Color c, Color foreground) {

    EyePanel wrapper = new EyePanel(this, c);
    wrapper.setOpaque(true);
    // The border is drawn 4 pixels thick, in a darker shade of the panel color.
    wrapper.setBorder(new PartialLineBorder(c.darker(), 4, true));
    setForeground(foreground);
    return wrapper;
  }

  protected RaisedButton getButton() {
    return this;
  }

  protected void init() {
    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          RaisedButton.this.actionPerformed(e);
        } catch (Throwable t) {
          ServiceEnv.report(t);
        }
      }
    });
  }

}
