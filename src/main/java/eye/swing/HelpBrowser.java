/*
 * Embeds a JavaFX WebView in a Swing panel to show a help page at url, with JavaScript enabled and
 * a user style sheet taken from the help.css resource next to this class. The engine exists only
 * after display() runs, so setUrl before then just stores the URL, and afterwards it also reloads
 * the page through run. showPopup installs an action that puts this panel into a resizable,
 * movable popup with a button that opens the URL in an external browser and hides the popup.
 */
package eye.swing;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.PartialLineBorder;

import eye.swing.widget.EyeBorderPanel;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ImageUtil;

import java.awt.event.ActionEvent;

import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class HelpBrowser extends EyeFxPanel {

  protected String url;
  private WebView view;
  private WebEngine engine;

  public HelpBrowser() {
    setPreferredSize(Sizes.getFrameDim(.7, .8));
  }

  public HelpBrowser(String url) {
    this.url = url;
    // Unlike the no-argument constructor, this one leaves the preferred size unset.
    BrowserUtil.assertGoodUrl(this.url);
  }

  public void setUrl(String url) {
    // The URL is validated before it is stored, so a bad value never replaces the current one.
    BrowserUtil.assertGoodUrl(url); //catch client bugs immediately
    this.url = url;
    if (engine != null)
      run(() -> reload());
  }

  public void showPopup() {
    setAction(new EyeAction() {
      @Override
      public void act() {
        createBalloon();
      }
    });
  }

  protected void createBalloon() {
    JidePopup p = new JidePopup();
    p.setResizable(true);
    p.setMovable(true);
    p.setPopupBorder(new PartialLineBorder(Colors.alertBorder.darker(), 2, true));
    p.setBackground(Colors.alertBorder);

    final EyeBorderPanel fx = new EyeBorderPanel();
    fx.center(this);
    // The launch button opens the same url externally and then closes the popup.
    EyeButton launch = new EyeButton(ImageUtil.getScaledIcon("launch-browser", 20, 20), "open in new window") {
      @Override
      public void actionPerformed(ActionEvent e) {
        BrowserUtil.launch(url);
        p.setVisible(false);
      }
    };
    EyeBorderPanel s = new EyeBorderPanel();
    s.west(launch);
    launch.setBorder(new EmptyBorder(0, 5, 0, 5));
    fx.north(s);
    p.setContentPane(fx);
    p.setPreferredSize(Sizes.getFrameDim(.7, .8));
    p.showPopup(SwingConstants.SOUTH, S.frame);
  }

  @Override
  protected void display() {
    view = new WebView();

    engine = view.getEngine();
    engine.load(url);
    add(view);
    String css = getClass().getResource("help.css").toExternalForm();
    view.getEngine().setUserStyleSheetLocation(css);
    engine.setJavaScriptEnabled(true);

  }

  /**
   * Synchronized on this panel, so concurrent reloads run one at a time.
   */
  private synchronized void reload() {
    engine.load(url);
  }

}
