package eye.swing;

import eye.vodel.Vodel;

import javax.swing.JComponent;

/**
 * Turns a vodel into its Swing widget. SwingRenderingService keeps one renderer class per kind of
 * vodel (ClassMap with suffix "J") and makes a new renderer for each vodel it renders.
 */
public interface SwingRenderer {

	/** builds and returns the widget that shows the vodel, and makes it the vodel's widget */
	JComponent renderWidget(Vodel vodel, SwingRenderingService service);
}
