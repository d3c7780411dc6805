/*
 * Computes one UI scale factor and applies it to MigLayout's platform defaults and ImageUtil. The
 * factor comes from a persisted user setting, or else from screen resolution and size. init then
 * fills the public size constants by scaling base pixel values. The scale helpers need calcScale,
 * setupForServer or setUserScale to have set a positive scale first. The frame-relative helpers
 * size components as fractions of the main frame held in S.
 */
package eye.swing;

import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JRootPane;

import net.miginfocom.layout.PlatformDefaults;

public class Sizes {
	private static final String USER_SCALE_KEY = "user-scale";
	public static int TERM_CORNERS;
	public static int MESSAGE_WIDTH;
	public static int MESSAGE_WIDTH_MIN;
	public static int TERM_HEIGHT;
	public static int DATE_BOX_WIDTH;
	public static int DATE_BOX_HEIGHT;
	public static int PAGE_WIDTH;
	public static int PAGE_HEIGHT;
	public static int CONTROL_TREE_NODE_WIDTH;
	public static int CONTROL_TREE_NODE_HEIGHT;
	public static int CONTROL_TREE_TOOLTIP_WIDTH;
	public static int CONTROL_TREE_TOOLTIP_HEIGHT;
	public static int TOOL_BAR_ICON;
	public static Dimension ALERT_SIZE;
	public static Dimension LOAD_DIALOG_SIZE;
	/**
	 * Zero means not yet computed; calcScale only computes a value when scale is zero.
	 */
	static float scale = 0f;

	public static Dimension getFrameDim() {
		return getFrameDim(1D);
	}

	public static Dimension getFrameDim(double ratio) {
		// Each dimension is truncated, e.g. a 1001-pixel-wide frame at ratio 0.5 gives width 500.
		return new Dimension((int) (S.frame.getWidth() * ratio), (int) (S.frame
				.getHeight() * ratio));
	}

	public static Dimension getFrameDim(double widthRatio, double heightRatio) {
		return new Dimension((int) (S.frame.getWidth() * widthRatio),
				(int) (S.frame.getHeight() * heightRatio));
	}

	public static int getFrameHeight(double ratio) {
		return (int) (S.frame.getHeight() * ratio);
	}

	public static int getFrameWidth(double ratio) {
		return getFrameWidth(ratio, 0);
	}

	public static int getFrameWidth(double ratio, int min) {
		double width = S.frame.getWidth() * ratio;
		// A zero width falls back to the screen width times the ratio. The result is then raised
		// to min: e.g. frame width 1000, ratio 0.3 and min 400 gives 300, which is raised to 400.
		if (width == 0D) {// log bizarre error
			Log.warning("framewidth failed:" + S.frame.getBounds());
			width = Toolkit.getDefaultToolkit().getScreenSize().width * ratio;
			Log.warning("new width:" + width);
		}
		return (int) Math.max(width, min);
	}

	public static int getFrameWidth(JComponent display, double ratio) {
		// Walks up parents to the JRootPane. The component must have one as an ancestor, or
		// getParent eventually returns null and the loop fails.
		while (!(display instanceof JRootPane)) {
			display = (JComponent) display.getParent();
		}
		return (int) (display.getWidth() * ratio);
	}

	public static Dimension getPageDim() {
		return new Dimension(PAGE_WIDTH, PAGE_HEIGHT);
	}

	public static float getScale() {
		return scale;
	}

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	public static void init() {
		calcScale();
		// -------- sizes ---------

		PAGE_WIDTH = scale(1280);
		PAGE_HEIGHT = scale(900);

		MESSAGE_WIDTH = scale(600);
		MESSAGE_WIDTH_MIN = scale(250);
		TERM_HEIGHT = scale(30);
		TERM_CORNERS = scale(10);
		DATE_BOX_WIDTH = scale(120);
		ALERT_SIZE = new Dimension(scale(200), scale(100));

		CONTROL_TREE_NODE_WIDTH = scale(500);
		CONTROL_TREE_NODE_HEIGHT = scale(22);
		CONTROL_TREE_TOOLTIP_WIDTH = scale(300);
		CONTROL_TREE_TOOLTIP_HEIGHT = scale(150);
		LOAD_DIALOG_SIZE = new Dimension(800, 900);
		TOOL_BAR_ICON = scale(20);
	}

	/**
	 * Multiplies the value by the current scale factor.
	 */
	public static float scale(float n) {
		assert scale > 0;
		return scale * n;
	}

	public static int scale(int n) {
		assert scale > 0;
		// Rounds to the nearest integer: at scale 1.5, scale(22) is 33 and scale(25) is 38.
		return (int) Math.round((double) n * (double) scale);
	}

	public static String scaleHtmlFont(int size, String s) {
		// Uses the rounded int scale, so size 3 at scale 1.5 becomes <font size=5>.
		return "<font size=" + Sizes.scale(size) + ">" + s + "</font>";
	}

	public static void setupForServer() {
		scale = 1f;
		//placeholder to prevent calculate of scale in a non-ui environment
	}

	public static void setUserScale(float mag) {
		// zero indicate to regen scale
		if (mag == 0) {
			SwingRenderingService.get().setSystemKey(USER_SCALE_KEY, null);
			scale = 0f;
			calcScale();
		} else {
			setScale(mag);
			SwingRenderingService.get().setSystemKey(USER_SCALE_KEY, mag + "");
		}
		S.root.reload(true);
	}

	private static void calcScale() {
		// A scale that is already set is kept, including the 1 from setupForServer.
		if (scale != 0) {
			return;
		}
		Float userScale = SwingRenderingService.get()
				.getSystemFloat(USER_SCALE_KEY);
		if (userScale != null) {
			// manually set by user and persisted
			setScale(userScale);
			return;
		}
		//normalize scale
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		float res = toolkit.getScreenResolution();
		Dimension size = getScreenSize();
		// Without a saved user scale, the factor comes from the screen's dots per inch and its
		// pixel width and height.
		float useScale = NumberUtil.scaleFont(res, size.width, size.height);
		setScale(useScale);
	}

	private static void setScale(float st) {
		scale = st;
		// Pushes the same factor to MigLayout's platform defaults and to ImageUtil, so layouts and
		// images match the scaled constants.
		PlatformDefaults.setHorizontalScaleFactor(scale);
		PlatformDefaults.setVerticalScaleFactor(scale);
		ImageUtil.scale = scale;
	}

}
