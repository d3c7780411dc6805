// Stand-in for com.jidesoft.tooltip, written from the project's call sites only.
package com.jidesoft.tooltip;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;

/** The outline of a balloon tip: a body that holds the content, and an arrow ending at a vertex. */
public interface BalloonShape {
	/** Size of the whole balloon around content of the given size. */
	Dimension getPreferredSize(Dimension contentSize);

	/** Where the content sits inside a balloon of the given size. */
	Insets getInsets(Dimension size);

	/** The outline of a balloon of the given size, with its top left corner at 0,0. */
	Shape createOutline(Dimension size);

	/** The tip of the arrow in a balloon of the given size. */
	Point getVertex(Dimension size);
}
