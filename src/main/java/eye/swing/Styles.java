/*
 * Sets up the program's shared look: static borders, fonts, HTML size snippets and icons that
 * other Swing code reads directly from these public fields. Styles.init must run before any of
 * them is used, because every field stays null until then. It initialises Sizes, EyeConstants and
 * Colors first, since each inset and font size passes through Sizes.scale and the alert borders
 * read Colors.alertBorder. It then builds the borders and finally runs Fonts.init and Images.init.
 * Fonts also keeps two caches, one for derived sizes and one for underline pairs, which Fonts.init
 * creates and its helper methods share.
 */
package eye.swing;

import com.jidesoft.swing.PartialLineBorder;
import com.sun.java.swing.plaf.windows.WindowsBorders;

import eye.EyeConstants;
import eye.util.swing.ImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/** centralizes styling, customizing decisions
 */
public class Styles {

	/**
	 * Left inset for the variable borders: 16 after init, so varCompact starts 16 in from the left
	 * and varNormal starts 20 in.
	 */
	static public int varOffset;
	static public Border compact,
	/** general border for most components */
			normalBorder,

			varCompact, varNormal, varPadding,

			leftParen, rightParen,

			whatBorder;
	/** to handle non-selected menu items */
	static public Border notSelectedBorder, noWarningBorder;
	/**
	 * Declared as LineBorder so it can hold the dashed red border built in init; noWarningBorder
	 * is the empty 1-pixel-per-side alternative.
	 */
	static public LineBorder warningBorder;

	static public Border alertBorder, alertPadding, secAlertPadding;
	/**
	 * Kept as PartialLineBorder rather than Border so init can call setSides on it.
	 */
	static public PartialLineBorder secAlertBorder;
	static public Border itemPadding;

	/**
	 * Each inset goes through Sizes.scale before BorderFactory sees it, so callers pass unscaled
	 * values and every border here grows with the display scale.
	 */
	public static Border createEmptyBorder(int top, int left,
			int bottom, int right) {
		return BorderFactory.createEmptyBorder(Sizes.scale(top), Sizes.scale(left),
				Sizes.scale(bottom), Sizes.scale(right));
	}
	
	/**
	 * Order matters: Sizes must come first because createEmptyBorder and every font size depend on
	 * it, and Colors must come before the alert borders that read Colors.alertBorder.
	 */
	public static void init() throws Exception {

		Sizes.init();
		EyeConstants.init();

		Colors.init();
		
		// Shared top and bottom inset of 3, so compact, normal, var and paren borders all line up
		// vertically.
		int top = 3, bottom = top;

		varOffset = 16;

		compact = createEmptyBorder(top, 1, bottom, 1);
		normalBorder = createEmptyBorder(top, 2, bottom, 2);
		varCompact = createEmptyBorder(top, varOffset, bottom, 2);
		varNormal = createEmptyBorder(top, varOffset + 4, bottom, 2);
		// The paren borders mirror each other: rightParen is 1 on the left and 3 on the right, and
		// leftParen is the reverse.
		rightParen = createEmptyBorder(top, 1, bottom, 3);
		leftParen = createEmptyBorder(top, 3, bottom, 1);
		whatBorder = createEmptyBorder(0, 6, 0, 6);

		LineBorder alertLine = new LineBorder(Colors.alertBorder);
		alertPadding = createEmptyBorder(10, 10, 10, 10);
		// The line is drawn outside and the 10-per-side scaled padding sits inside it.
		alertBorder = new CompoundBorder(alertLine, alertPadding);

		secAlertBorder = new PartialLineBorder(Colors.alertBorder, 1, false, 2);
		secAlertBorder.setSides(2);
		secAlertPadding = createEmptyBorder(4, 4, 5, 0);

		int bot = 3;
		notSelectedBorder = createEmptyBorder(3, 2, bot, 2);

		noWarningBorder = createEmptyBorder(1, 1, 1, 1);
		warningBorder = new WindowsBorders.DashedBorder(Color.red);
		
		varPadding = createEmptyBorder(10, 10, 4, 10);
		itemPadding = createEmptyBorder(7, 10, 4, 10);
		
		Colors.init();
		Fonts.init();

		Images.init();
	}
	
	/**
	 * Compares the raw Sizes.scale field against 1 and does not call the scale method.
	 */
	static public boolean isScaled() {
		return Sizes.scale != 1;
	}

	public static Color lightenColor(Color c) {
		// Lightens by the default fraction of five sixths.
		return lightenColor(c, 5. / 6);
	}

	/**
	 * Moves each channel toward 255 by the fraction m. For example, red 60 with m = 5/6 gives 60 +
	 * 195 × 5/6 = 222.5, which truncates to 222. m = 0 keeps the colour and m = 1 gives white. The
	 * result is opaque because alpha is not copied, and an m that pushes a channel outside 0..255
	 * makes the Color constructor throw.
	 */
	public static Color lightenColor(Color c, double m) {
		return new Color((int) (c.getRed() + (255 - c.getRed()) * m), (int) (c.getGreen() + (255 - c.getGreen()) * m),
				(int) (c.getBlue() + (255 - c.getBlue()) * m));
	}

	/**
	 * Writes the tooltip colour into both the UIManager defaults table and the current look and
	 * feel's own table.
	 */
	public static void setUIMods() {
		UIManager.getDefaults().put("ToolTip.background", new ColorUIResource(Color.BLUE));

		UIManager.getLookAndFeel().getDefaults().put("ToolTip.background", new ColorUIResource(Color.BLUE));

		UIManager.getLookAndFeel().getDefaults().put("JideSplitPaneDivider.background", new ColorUIResource(255, 0, 0));
	}
	
	/** constants for font styles
	 */
	static public class Fonts {
		/**
		 * Cache keyed by the already scaled size, filled by deriveSystem and created in init.
		 */
		static private HashMap<Float, Font> derived;

		static public Font small, normal, block, decorative,
				op,
				symbolOp, paren1, paren2, paren3, input, textBlock, varRef,
				editorNumOrProp,
				autoCorrect, sectionInput, sectionLabel,

				treeCat1, treeCat2, treeCat3, treeInfo, treeItem,
				selectedTreeItem, toolTreeTip,
				fieldLabel, lineLabel, instructions,
				h3, selectedTab, systemFont,
				h4System, tab,

				tiny, 
				big, large, huge, giant,
				tabTitle, northLabel,
				micro, 
				title, hyperlink, subSectionLabel, scatterChartLabel,
				scatterChartLabelMicro, compactButton;

		static public final class BreadCrumb {
			/** with selected subgroup **/
			static public Font current, rest, filler;
		}

		/** return the underlined variant of the font */
		public static Font addUnderline(Font f) {
			// Looks f up as a plain key first. If it is missing but f is already a stored
			// underlined value, f comes back unchanged. Otherwise it derives a two-pixel low
			// underline, registers it and caches it. underlineFonts must exist, so Fonts.init has
			// to run first.
			Font font = (Font) underlineFonts.get(f);
			if (font == null) {
				// check if f already has it
				boolean alreadyHas = underlineFonts.getKey(f) != null;
				if (!alreadyHas) {
					Map map = f.getAttributes();
					map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_TWO_PIXEL);
					font = f.deriveFont(map);
					GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
					underlineFonts.put(f, font);
				} else
					font = f;
			}
			return font;
		}
		
		/**
		 * shorthand for getting font at a size relative to system default
		 */
		public static Font deriveSystem(float size) {
			// Scaling happens before the cache lookup, so two requests that scale to the same size
			// share one Font.
			size = Sizes.scale(size);
			Font f = derived.get(size);
			if (f == null) {
				f = systemFont.deriveFont(size);
				derived.put(size, f);
			}
			return f;
		}
		private static Font inputFont;
		/** for initialization of scrolling fields */
		public static Font deriveUnscaledSystem(int size) {
			// Skips both scaling and the cache, so each call derives a new Font.
			return systemFont.deriveFont((float) size);
		}

		public static String emitFont(int size) {
			size = Sizes.scale(size);
			return "<font size='" + size + "'>";
		}

		public static String emitHtml(int pt, String input) {
			pt = Sizes.scale(pt);
			// input is inserted as-is, so it may carry its own markup; only pt is scaled.
			return "<span style='font-size:" + pt + "px'>" + input + "</span>";
		}

		/** rich label text with a color */
		public static String emitHtml(int pt, String input, String color) {
			pt = Sizes.scale(pt);
			return "<span style='font-size:" + pt + "px'><font color=" + color + ">" + input + "</font></span>";
		}

			/**
			 * Pairs each plain font with its underlined variant; being bidirectional lets
			 * removeUnderline look up by the underlined value.
			 */
			static public BidiMap underlineFonts;

		public static void init() throws Exception {
			underlineFonts = new DualHashBidiMap();
			// Each variable holds the scaled value of the number passed, not the number in its
			// name; for example, sz12 is Sizes.scale(14).
			float sz6 = Sizes.scale(7),
					sz10 = Sizes.scale(11),
					sz12 = Sizes.scale(14),
					sz14 = Sizes.scale(16),
					sz16 = Sizes.scale(18),
					sz20 = Sizes.scale(20),
					sz24 = Sizes.scale(24),
					sz32 = Sizes.scale(30);

			derived = new HashMap();
			// inputFont is the same object, so every font below derives from one scaled Verdana
			// base.
			systemFont = new Font("Verdana", Font.PLAIN, Sizes.scale(12));
			inputFont = systemFont;
			compactButton = systemFont.deriveFont(sz14);
			GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(inputFont);
			Font f = inputFont;

				h3 = f.deriveFont(sz20);
				small = f.deriveFont(sz10);
				block = f.deriveFont(sz12);
				normal = f.deriveFont(sz14);
				big = inputFont.deriveFont(sz16);
				large = inputFont.deriveFont(sz20);
				huge = inputFont.deriveFont(sz24);
				giant = inputFont.deriveFont(sz32);

				normal = inputFont.deriveFont(sz14);
				h4System = systemFont.deriveFont(sz12);
				tab = systemFont.deriveFont(sz12);
				selectedTab = systemFont.deriveFont(sz16);

				varRef = inputFont.deriveFont(sz14);
				editorNumOrProp = inputFont.deriveFont(sz12);
				op = inputFont.deriveFont(sz14);
				symbolOp = systemFont.deriveFont(sz16);
				paren1 = inputFont.deriveFont(sz24);
				paren2 = inputFont.deriveFont(sz20);
				paren3 = inputFont.deriveFont(sz14);
				input = inputFont.deriveFont(sz14);
				autoCorrect = systemFont.deriveFont(sz14);
				sectionLabel = inputFont.deriveFont(sz32);
				subSectionLabel = inputFont.deriveFont(sz24);
				treeItem = systemFont.deriveFont(sz12);
				treeInfo = systemFont.deriveFont(sz10);
				selectedTreeItem = systemFont.deriveFont(sz14);
				// selectedTreeItem gets a one-pixel low underline, thinner than the two-pixel one
				// addUnderline applies.
				Map map = selectedTreeItem.getAttributes();
				map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
				selectedTreeItem = selectedTreeItem.deriveFont(map);

				treeCat1 = systemFont.deriveFont(sz16);
				treeCat2 = systemFont.deriveFont(sz16);
				treeCat3 = systemFont.deriveFont(sz14);
				toolTreeTip = systemFont.deriveFont(sz14);
				hyperlink = inputFont.deriveFont(sz14);

				fieldLabel = inputFont.deriveFont(sz14);
				lineLabel = inputFont.deriveFont(Font.BOLD, sz14);
				scatterChartLabel = inputFont.deriveFont(sz16);
				scatterChartLabelMicro = inputFont.deriveFont(sz6);
				sectionInput = inputFont.deriveFont(sz14);
				title = inputFont.deriveFont(sz24);
				decorative = inputFont.deriveFont(sz10);
				instructions = systemFont.deriveFont(sz10);
				textBlock = systemFont.deriveFont(sz12);
				BreadCrumb.current = systemFont.deriveFont(sz14);
				BreadCrumb.rest = systemFont.deriveFont(sz12);
				BreadCrumb.filler = systemFont.deriveFont(sz12);

				tabTitle = systemFont.deriveFont(sz10);
				tiny = systemFont.deriveFont(sz10);
				micro = systemFont.deriveFont(sz6);

				// Same size as tiny (sz10), only bold.
				northLabel = tiny.deriveFont(Font.BOLD);
		}
		
		/**
		 * Returns f unchanged when it is a plain key or when it is unknown; returns the stored
		 * plain font only when f is a cached underlined value.
		 */
		static public Font removeUnderline(Font f) {
			if (underlineFonts.get(f) != null)
				return f;
			Font plain = (Font) underlineFonts.getKey(f);
			if (plain == null)
				return f;
			return plain;
		}

		/**
		 * s1 to s7 stand for 6, 8, 10, 12, 14, 16 and 18 before emitHtml scales them.
		 */
		public static String s1(String htmlLabel) {
			return emitHtml(6, htmlLabel);
		}

		public static String s1(String htmlLabel, String color) {
			return emitHtml(6, htmlLabel, color);
		}

		public static String s2(String htmlLabel) {
			return emitHtml(8, htmlLabel);
		}

		public static String s2(String htmlLabel, String color) {
			return emitHtml(8, htmlLabel, color);
		}

		public static String s3(String htmlLabel) {
			return emitHtml(10, htmlLabel);
		}

		public static String s3(String htmlLabel, String color) {
			return emitHtml(10, htmlLabel, color);
		}

		public static String s4(String htmlLabel) {
			return emitHtml(12, htmlLabel);
		}

		public static String s4(String htmlLabel, String color) {
			return emitHtml(12, htmlLabel, color);
		}

		public static String s5(String htmlLabel) {
			return emitHtml(14, htmlLabel);
		}

		public static String s5(String htmlLabel, String color) {
			return emitHtml(14, htmlLabel, color);
		}

		public static String s6(String htmlLabel) {
			return emitHtml(16, htmlLabel);
		}

		public static String s6(String htmlLabel, String color) {
			return emitHtml(16, htmlLabel, color);
		}

		public static String s7(String htmlLabel) {
			return emitHtml(18, htmlLabel);
		}

		public static String s7(String htmlLabel, String color) {
			return emitHtml(18, htmlLabel, color);
		}

	}

	static public class Images {
		static public ImageIcon info;
		static public Object screenshot;
		static public ImageIcon deleteItem;
		public static void init() {

			// Icons are loaded at 15×15 except deleteItem at 9×9; screenshot is typed Object
			// rather than ImageIcon.
			info = ImageUtil.getScaledIcon("info.png", 15, 15);
			screenshot = ImageUtil.getScaledIcon("camera-icon.png", 15, 15);
			deleteItem = ImageUtil.getScaledIcon("delete-icon", 9, 9);
		}
	}
}
