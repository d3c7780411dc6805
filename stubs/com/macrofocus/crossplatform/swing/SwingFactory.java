// Stand-in for com.macrofocus.crossplatform.swing, written from the project's call sites only.
package com.macrofocus.crossplatform.swing;

import com.macrofocus.igraphics.swing.SwingColor;

import java.awt.Color;

/**
 * Makes the platform objects (here colours) of the Swing platform.
 */
public final class SwingFactory {

	private static final SwingFactory INSTANCE = new SwingFactory();

	private SwingFactory() {
	}

	public static SwingFactory getInstance() {
		return INSTANCE;
	}

	/** A colour from red, green, blue and alpha components in 0..255. */
	public SwingColor createColor(int red, int green, int blue, int alpha) {
		return new SwingColor(new Color(red, green, blue, alpha));
	}
}
