// Stand-in for com.macrofocus.palette, written from the project's call sites only.
package com.macrofocus.palette;

import com.macrofocus.crossplatform.swing.SwingFactory;
import com.macrofocus.igraphics.swing.SwingColor;

import java.awt.Color;

/**
 * A continuous palette: a fraction in [0, 1] picks a colour interpolated linearly between the
 * neighbouring colours of a fixed palette, spread evenly over the range.
 */
public class InterpolatedPalette<C extends SwingColor> {

	private final SwingFactory factory;
	private final FixedPalette<C> colors;

	public InterpolatedPalette(SwingFactory factory, FixedPalette<C> colors) {
		this.factory = factory;
		this.colors = colors;
	}

	/** The colour at the given fraction; fractions outside [0, 1] are clamped. */
	public SwingColor getColor(double fraction) {
		int count = colors.getColorCount();
		if (count == 1 || Double.isNaN(fraction))
			return colors.getColor(0);
		double f = Math.max(0, Math.min(1, fraction)) * (count - 1);
		int low = Math.min((int) Math.floor(f), count - 2);
		double t = f - low;
		Color a = (Color) colors.getColor(low).getNativeColor();
		Color b = (Color) colors.getColor(low + 1).getNativeColor();
		return factory.createColor(mix(a.getRed(), b.getRed(), t), mix(a.getGreen(), b.getGreen(), t),
				mix(a.getBlue(), b.getBlue(), t), mix(a.getAlpha(), b.getAlpha(), t));
	}

	private static int mix(int a, int b, double t) {
		return (int) Math.round(a + (b - a) * t);
	}
}
