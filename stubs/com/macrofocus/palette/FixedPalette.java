// Stand-in for com.macrofocus.palette, written from the project's call sites only.
package com.macrofocus.palette;

import com.macrofocus.igraphics.swing.SwingColor;

import java.util.Arrays;
import java.util.List;

/**
 * A palette of a fixed list of colours.
 */
public class FixedPalette<C extends SwingColor> {

	private final List<C> colors;

	@SafeVarargs
	public FixedPalette(C... colors) {
		if (colors.length == 0)
			throw new IllegalArgumentException("A palette needs at least one colour");
		this.colors = Arrays.asList(colors.clone());
	}

	public int getColorCount() {
		return colors.size();
	}

	public C getColor(int index) {
		return colors.get(index);
	}
}
