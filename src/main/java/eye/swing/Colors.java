package eye.swing;

import eye.transfer.EyeTable;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The palette of the program. Colors given as Strings are html codes, for use inside html
 * markup. The shared panel UIs and color generators are built by init, which may run more than
 * once; they are built once when the class loads as well, so code outside the Swing client can
 * use the palette too.
 */
public class Colors {

	/**
	 * Alpha 0: fully see-through.
	 */
	public static final Color transparent = new Color(0, 0, 0, 0);
	public static final Color offblack = Color.decode("#222222");

	// ---- text
	public static final Color input = Color.decode("#1e1e1e");
	public static final Color decorative = Color.decode("#7a7a7a");
	public static final Color label = Color.decode("#5a6b7b");
	public static final Color hyperlink = Color.decode("#0645ad");
	public static final Color action = Color.decode("#1f5fa8");
	public static final Color redText = Color.decode("#b00020");
	public static final Color greenText = Color.decode("#1b7a1b");
	public static final Color waiting = Color.decode("#9a9a9a");
	public static final Color realTimePrice = Color.decode("#0066cc");

	// ---- formulas
	public static final Color op = Color.decode("#1a5fb4");
	public static final Color institutionalOp = Color.decode("#8a6d00");
	/**
	 * The html form of institutionalOp, kept to the same code.
	 */
	public static final String institutionalOpText = "#8a6d00";
	public static final Color editorPropRef = Color.decode("#2a7a2a");
	public static final Color institutionalPropRef = Color.decode("#9c6b00");
	public static final Color editorVar = Color.decode("#b35900");
	public static final Color editorVarRef = Color.decode("#b35900");
	public static final Color varHighlight = Color.decode("#c05000");

	// ---- trees and tables
	public static final Color tableHeader = Color.decode("#2c3e50");
	public static final Color treeCat1 = Color.decode("#1d2b3a");
	public static final Color treeCat2 = Color.decode("#2f4a66");
	public static final Color treeCat3 = Color.decode("#4a637d");
	public static final Color treePropCat = Color.decode("#3c4f63");

	// ---- backgrounds
	public static final Color controlBody = Color.decode("#e9edf2");
	public static final Color alertBorder = Color.decode("#f0c36d");
	public static final Color alertBackground = Color.decode("#fffbe6");
	public static final Color resultsPopup = Color.decode("#dfe9f5");
	public static final Color filterPopupBackground = Color.decode("#f5f8fc");
	public static final Color redBackground = Color.decode("#f8d7da");
	public static final Color greenBackground = Color.decode("#d4edda");

	// ---- html codes
	/** what a screen ranks by (scores, results) */
	public static final String scoredOnColor = "#1b6ac9";
	/** what a screen buys on (filters, backtests) */
	public static final String filteredOnColor = "#c9541b";
	public static final String mapToolbarLabel = "#3a4a5a";

	// ---- panel looks, copied for each panel they paint
	public static GradientPanelUI editorUI, sexyControlUI, propUI, mapTabUI, mapToolbarUI, alertUI,
			explorerUI;

	// ---- color generators
	public static ColorGen editableTerms, readOnlyTerms, disabledTerms;
	/** lines of charts */
	public static ColorGen graphGen;
	/** shaded indicator bands of charts */
	public static ColorGen graphIndicators;

	/** the page itself: its background, menu bar and tool bar */
	public static class Page {
		/**
		 * Rebuilt by Page.init, both when Page loads and from Colors.init.
		 */
		public static GradientPanelUI backgroundUI, menuBarUI, toolbarUI;

		static {
			init();
		}

		static void init() {
			backgroundUI = new GradientPanelUI(Color.decode("#eef2f6"), Color.decode("#dfe5ec"));
			menuBarUI = new GradientPanelUI(Color.decode("#fbfcfd"), Color.decode("#e4e9ef"));
			toolbarUI = new GradientPanelUI(Color.decode("#f3f6f9"), Color.decode("#dce3ea"));
		}
	}

	public static class Tree {
		/**
		 * The same instance as hyperlink.
		 */
		public static final Color selection = hyperlink;
	}

	static {
		// Static parts run in source order. This block must stay below the constants, since init
		// reads alertBackground.
		init();
	}

	/** a light background for text drawn in the given color */
	public static Color getBackgroundFor(Color c) {
		// Lightened by .9 toward white.
		return Styles.lightenColor(c, .9);
	}

	/** the html color a table keeps for its column, or null when it has none */
	public static String getColumnColor(EyeTable table, int column) {
		// Entries are cast to String, so a table keeps its column colors as html codes.
		List colors = table.get(EyeTable.COLUMN_COLORS);
		if (colors == null || column < 0 || column >= colors.size()) {
			return null;
		}
		return (String) colors.get(column);
	}

	/** html code of the color, e.g. "#ff0000" */
	public static String getHTML(Color c) {
		// Alpha is dropped: new Color(10, 200, 3) gives "#0ac803".
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/** the fill of a term: its color at the top fading to white at the bottom of the row */
	public static GradientPaint getTermPaint(Color top) {
		// Falls back to 30 when TERM_HEIGHT is not positive.
		int height = Sizes.TERM_HEIGHT > 0 ? Sizes.TERM_HEIGHT : 30;
		return new GradientPaint(0, 0, top, 0, height, Color.white);
	}

	/** the color a constant shows in, by its kind */
	public static Color getValueColor(Object value) {
		// Numbers, booleans, dates and null each get a color; anything else, such as a String, is
		// offblack.
		if (value instanceof Number) {
			return op;
		}
		if (value instanceof Boolean) {
			return institutionalOp;
		}
		if (value instanceof Date) {
			return editorPropRef;
		}
		if (value == null) {
			return decorative;
		}
		return offblack;
	}

	/** builds the shared panel looks and restarts the color generators */
	public static void init() {
		// Every call makes new instances, so generator rounds restart and owners are forgotten.
		editorUI = new GradientPanelUI(Color.white, Color.decode("#f1f4f8"));
		sexyControlUI = new GradientPanelUI(Color.decode("#f7f9fb"), Color.decode("#e2e7ee"));
		propUI = new GradientPanelUI(Color.white, Color.decode("#eef2f6"));
		mapTabUI = new GradientPanelUI(Color.decode("#4a6275"), Color.decode("#2f4252"));
		mapToolbarUI = new GradientPanelUI(Color.decode("#f2f4f7"), Color.decode("#d9dee5"));
		alertUI = new GradientPanelUI(Color.decode("#fffdf2"), alertBackground);
		explorerUI = new GradientPanelUI(Color.decode("#f4f6f9"), Color.decode("#e3e8ee"));

		Page.init();

		// Six colors each, in ColorGen's order: even and odd, then dark, then tabs.
		editableTerms = new ColorGen(Color.decode("#e8f0fb"), Color.decode("#f5f8fd"),
				Color.decode("#bcd2f0"), Color.decode("#cfdff4"), Color.decode("#d3e2f6"),
				Color.decode("#e2ecf9"));
		readOnlyTerms = new ColorGen(Color.decode("#eeeeee"), Color.decode("#f7f7f7"),
				Color.decode("#d2d2d2"), Color.decode("#dedede"), Color.decode("#e0e0e0"),
				Color.decode("#ebebeb"));
		disabledTerms = new ColorGen(Color.decode("#f3e6e6"), Color.decode("#f9f1f1"),
				Color.decode("#e3c6c6"), Color.decode("#ebd5d5"), Color.decode("#ecd9d9"),
				Color.decode("#f3e6e6"));
		// Ten colors: an eleventh line of one owner repeats the first.
		graphGen = new ColorGen(Color.decode("#1f77b4"), Color.decode("#ff7f0e"),
				Color.decode("#2ca02c"), Color.decode("#d62728"), Color.decode("#9467bd"),
				Color.decode("#8c564b"), Color.decode("#e377c2"), Color.decode("#7f7f7f"),
				Color.decode("#bcbd22"), Color.decode("#17becf"));
		graphIndicators = new ColorGen(Color.decode("#4caf50"), Color.decode("#f44336"),
				Color.decode("#2196f3"), Color.decode("#ff9800"), Color.decode("#9c27b0"),
				Color.decode("#795548"));
	}

	public static void makeTransparent(JComponent c) {
		c.setOpaque(false);
		// Not painting is not enough for components that fill their background themselves, so the
		// background is made fully transparent as well.
		c.setBackground(transparent);
	}

	/** lets the panel behind show through the scroll pane and its viewport */
	public static void makeTransparentScrollPane(JScrollPane pane) {
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		// Removing both borders leaves no outline around the see-through pane.
		pane.setBorder(null);
		pane.setViewportBorder(null);
	}

	/** same as getHTML */
	public static String toString(Color c) {
		return getHTML(c);
	}

	/** the text in an html font of the given color */
	public static String wrap(String s, Color c) {
		return "<font color='" + getHTML(c) + "'>" + s + "</font>";
	}

	public static void wrap(StringBuilder sb, String s, Color c) {
		sb.append(wrap(s, c));
	}
}
