package eye.swing;

import com.jidesoft.utils.ColorUtils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * A palette with two uses. next hands out its colors in turn, starting over for each new owner,
 * such as a chart; the gen methods give the colors of nested terms, alternating with the depth:
 * the first two colors for even and odd depths, the next two for the dark (highlighted) state and
 * the last two for tabs. Every call returns the same instances for the same depth.
 */
public class ColorGen {

	/**
	 * Must hold at least one color. Indexes wrap, so with two colors genTabEvenOdd(1) gives
	 * colors[1].
	 */
	private final Color[] colors;
	private final Color[] darkTabs;
	private final Color[] verticals;
	private final Map<String, Color> decoded = new HashMap<String, Color>();
	private Object owner;
	private int index;

	public ColorGen(Color... colors) {
		assert colors.length > 0;
		this.colors = colors;
		// Derived once here, so every call returns the same instances.
		darkTabs = new Color[] { ColorUtils.getDerivedColor(pick(2), .4f),
				ColorUtils.getDerivedColor(pick(3), .4f) };
		verticals = new Color[] { Styles.lightenColor(pick(0), .5), Styles.lightenColor(pick(1), .5) };
	}

	public Color genDarkEvenOdd(int depth) {
		// depth must not be negative: a negative depth % 2 is -1 in Java and gives a negative
		// index.
		return pick(2 + depth % 2);
	}

	public Color genDarkTabEvenOdd(int depth) {
		return darkTabs[depth % 2];
	}

	public Color genEvenOdd(int depth) {
		return pick(depth % 2);
	}

	public Color genTabEvenOdd(int depth) {
		return pick(4 + depth % 2);
	}

	public Color genVerticalBackground(int depth) {
		return verticals[depth % 2];
	}

	/** the color a data source asked for by its html code, e.g. "#ff0000" */
	public synchronized Color getColor(String code) {
		// Cached by the code as given, but decoded trimmed. A bad code throws from Color.decode,
		// and nothing is cached.
		Color c = decoded.get(code);
		if (c == null) {
			c = Color.decode(code.trim());
			decoded.put(code, c);
		}
		return c;
	}

	/**
	 * The next color in turn. A new owner starts over from the first color; a null owner just
	 * uses up a color of the current round.
	 */
	public synchronized Color next(Object owner) {
		// Owners are compared by identity.
		if (owner != null && owner != this.owner) {
			this.owner = owner;
			index = 0;
		}
		// With four colors, the fifth call for the same owner gives the first color again.
		Color c = colors[index % colors.length];
		index++;
		return c;
	}

	private Color pick(int i) {
		return colors[i % colors.length];
	}
}
