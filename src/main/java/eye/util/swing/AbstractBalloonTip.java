/*
 * Builds a rounded-rectangle balloon popup around an EyePanel content panel and places it so it
 * stays inside its owner's window. The constructor installs the shape with no shadow and sets the
 * panel as content. show(owner, x, y) then calls doShow, which converts the anchor point to window
 * coordinates. From that point it picks the balloon size ratio by distance to the window top and
 * the arrow vertex position by distance to the left or right edge, then shows again. setColor and
 * setFocusable keep the balloon and its panel in step.
 */
package eye.util.swing;

import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import eye.service.ServiceEnv;
import eye.swing.Colors;
import eye.swing.widget.EyePanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.color.ColorUtil;

public class AbstractBalloonTip extends BalloonTip {
    public EyePanel panel;

    public AbstractBalloonTip() {
	this(new EyePanel(new VerticalLayout()));
    }

    /**
     * define a new popup component
     * 
     */
    public AbstractBalloonTip(EyePanel panel) {
	setPanel(panel);
	RoundedRectangularBalloonShape shape = new RoundedRectangularBalloonShape();
	shape.setArrowRightRatio(.4);
	shape.setBalloonSizeRatio(.8);
	setBalloonShape(shape);
	setShadowStyle(null);
    }

    public <F extends Window & RootPaneContainer> void doShow(JComponent owner,
	    int x, int y) {

	if (!owner.isShowing()) {
	    ServiceEnv.adminReport(owner + " is not currently visible, so cannot host a popup");
	    return;
	}

	doLayout();

	int contentHeight = (int) getContentSize().getHeight();

	contentHeight += 20; // pad it

	RoundedRectangularBalloonShape balloon = (RoundedRectangularBalloonShape) getBalloonShape();
	Window window = SwingUtilities.getWindowAncestor(owner);
	Point windowRelative = SwingUtilities.convertPoint(owner, new Point(x, y), window);
	int width = getWidth();

	// Vertical placement, e.g. content 80 high is padded to 100. A point 120 below the window top
	// is under 130 but not under 110, so the ratio becomes .95. At 100 the tip is re-anchored to
	// the window's content pane, with y set to 90 and ratio 1.
	if (windowRelative.y < contentHeight * 1.3) {
	    // too close to the top of the window: anchor to the content pane instead
	    if (windowRelative.y < contentHeight * 1.1) {
		y = contentHeight - 10;
		balloon.setBalloonSizeRatio(1);
		owner = (JComponent) ((RootPaneContainer) window).getContentPane();
		x = windowRelative.x;
	    } else {
		balloon.setBalloonSizeRatio(.95);
	    }
	} else {
	    balloon.setBalloonSizeRatio(.8);
	}

	double ratio;
	int windowWidth = window.getWidth();
	// The arrow vertex ratio is .3 in the left half and .7 in the right half. If that would push
	// the balloon past the edge, it becomes x over the window width: with window 1000, balloon 200
	// and x 40, 40 - 60 <= 0 gives ratio .04.
	if (windowRelative.x < windowWidth / 2) {
	    if (windowRelative.x - 0.3 * width <= 0) {
		ratio = maximizeWidth(windowRelative.x, windowWidth);
	    } else {
		ratio = .3;
	    }
	} else {
	    if (windowRelative.x + width * .7 >= windowWidth) {
		ratio = maximizeWidth(windowRelative.x, windowWidth);
	    } else {
		ratio = .7;
	    }
	}
	balloon.setVertexPosition(ratio);
	
	super.show(owner, x, y);
    }

    public void setColor(Color color) {
	Color light = ColorUtil.interpolate(color, Color.white, .02f);
	setBackground(light);
	panel.setBackground(light);
	setForeground(color);
    }

    @Override
    public void setFocusable(boolean focusable) {
	super.setFocusable(focusable);
	panel.setFocusable(focusable);
	setRequestFocusEnabled(focusable);
    }

    public void setPanel(EyePanel panel) {
	this.panel = panel;
	panel.setOpaque(false);
	setContent(panel);
	panel.setBackground(Colors.transparent);
    }

    public void show(JComponent owner) {
	show(owner, owner.getSize().width / 2, 0);
    }

    @Override
    public void show(JComponent owner, final int x, final int y) {
	super.show(owner, x, y);
	doShow(owner, x, y);
    }

    public void showBottom(JComponent anchor) {
	RoundedRectangularBalloonShape balloon = (RoundedRectangularBalloonShape) getBalloonShape();
	balloon.setVertexPosition(.5);
	super.show(anchor, anchor.getSize().width / 2, anchor.getHeight());
    }

    private double maximizeWidth(int x, int width) {
	double ratio = (double) x / width;
	return ratio;
    }
}
