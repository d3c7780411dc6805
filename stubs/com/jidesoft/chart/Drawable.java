// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

import java.awt.Graphics2D;

/**
 * Something a chart draws over its plot after the models.
 */
public interface Drawable {

	void draw(Graphics2D g);
}
