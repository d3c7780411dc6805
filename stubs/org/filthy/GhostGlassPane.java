// Stand-in for org.filthy, written from the project's call sites only.
package org.filthy;

import javax.swing.JComponent;

/**
 * A transparent glass pane laid over a window's content. The program only tells it apart from
 * other components; a plain non-opaque component paints nothing over the window.
 */
public class GhostGlassPane extends JComponent {
}
