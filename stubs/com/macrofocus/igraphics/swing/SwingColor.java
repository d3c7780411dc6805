// Stand-in for com.macrofocus.igraphics.swing, written from the project's call sites only.
package com.macrofocus.igraphics.swing;

import java.awt.Color;

/**
 * A colour of the Swing platform: wraps a java.awt.Color.
 */
public class SwingColor {

	private final Color color;

	public SwingColor(Color color) {
		this.color = color;
	}

	/** The java.awt.Color behind this colour. */
	public Object getNativeColor() {
		return color;
	}

	@Override
	public String toString() {
		return "SwingColor" + color;
	}
}
