/*
 * Balloon tip that fills its panel lazily and hides the tip last recorded in the shared S.tip
 * field. Each show first checks that the owner is on screen. doBegin then hides the prior tip,
 * records this one and runs init once, before the positioned show.
 */
package eye.util.swing;

import eye.swing.Colors;
import eye.swing.S;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * a popup bubble; showing one hides the previously shown one
 * 
 */
public class EyeBalloonTip extends AbstractBalloonTip {
    private boolean inited;
    public EyePanel root;

    public EyeBalloonTip() {
    }

    public EyeBalloonTip(EyePanel panel) {
	super(panel);
    }

    /**
     * override to add/set content in panel
     * 
     */
    public void init() {
    };

    @Override
    public void show(JComponent owner, int x, int y) {
	if (!owner.isShowing()) {
	    Log.config(owner + " is not visible, so not showing popup", "control.flow");
	    return;
	}
	doBegin();
	super.show(owner, x, y);

    }

    public void show(JComponent owner, Point p) {
	show(owner, p.x, p.y);
    }

    /**
     * Replaces the panel's content with a single label on the alert background; the color variant
     * tints through setColor instead.
     */
    public void show(String label, JComponent owner) {
	panel.removeAll();
	panel.setBackground(Colors.alertBackground);
	setBackground(Colors.alertBackground);
	panel.add(new JLabel(label));
	show(owner);
    }

    public void show(String label, JComponent owner, Color color) {
	panel.removeAll();
	setColor(color);
	panel.add(new JLabel(label));
	show(owner);
    }

    protected void doBegin() {
	if (S.tip != null) {
	    S.tip.hide();
	}
	S.tip = this;
	if (!inited) {
	    inited = true;
	    init();
	}
    }
}
