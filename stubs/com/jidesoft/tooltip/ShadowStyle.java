// Stand-in for com.jidesoft.tooltip, written from the project's call sites only.
package com.jidesoft.tooltip;

import java.awt.Graphics2D;
import java.awt.Shape;

/** Paints a balloon's shadow, under the balloon. */
public interface ShadowStyle {
	void paintShadow(Graphics2D g, Shape outline);
}
