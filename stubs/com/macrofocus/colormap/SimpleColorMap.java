// Stand-in for com.macrofocus.colormap, written from the project's call sites only.
package com.macrofocus.colormap;

import com.macrofocus.crossplatform.swing.SwingFactory;
import com.macrofocus.igraphics.swing.SwingColor;
import com.macrofocus.interval.OpenInterval;
import com.macrofocus.palette.InterpolatedPalette;

/**
 * Maps a value to a colour: the value's place in the interval (clamped to its ends) picks the
 * colour of the palette at that fraction. On Swing the palette makes its own colours, so the
 * factory is not kept.
 */
public class SimpleColorMap {

	private final OpenInterval interval;
	private final InterpolatedPalette<SwingColor> palette;

	public SimpleColorMap(SwingFactory factory, OpenInterval interval, InterpolatedPalette<SwingColor> palette) {
		this.interval = interval;
		this.palette = palette;
	}

	public SwingColor getColor(double value) {
		double extent = interval.getExtent();
		double fraction = extent == 0 ? 0.5 : (value - interval.getStart()) / extent;
		return palette.getColor(fraction);
	}
}
