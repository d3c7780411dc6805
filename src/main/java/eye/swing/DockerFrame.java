package eye.swing;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

import org.filthy.GhostGlassPane;

/**
 * The main window of the program (S.frame). Pages put their view in it as the content pane, and
 * the Docker lays out its docks inside that view.
 */
public class DockerFrame extends JFrame {

	public DockerFrame() {
		setGlassPane(new GhostGlassPane());
	}

	/**
	 * Shows the frame at the page size, kept within the usable screen area and centered on it,
	 * and brings it to the front.
	 */
	public void showFrame() {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = Sizes.getPageDim();
		// Clamped to the usable area: a 1400x900 page on a 1280x800 area gets 1280x800.
		setSize(Math.min(size.width, screen.width), Math.min(size.height, screen.height));
		// A null component centers the frame on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
		// Called after setVisible.
		toFront();
	}
}
