// Stand-in for de.javasoft.plaf.synthetica, written from the project's call sites only.
package de.javasoft.plaf.synthetica;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Base of the Synthetica look and feels, here built on Swing's Metal. Its name contains
 * "Synthetica", by which the program and the JIDE extension recognise it.
 */
public abstract class SyntheticaLookAndFeel extends MetalLookAndFeel {
	private static boolean windowsDecorated;

	/** Whether new frames and dialogs get their title bar and border from the look and feel. */
	public static void setWindowsDecorated(boolean decorated) {
		windowsDecorated = decorated;
		JFrame.setDefaultLookAndFeelDecorated(decorated);
		JDialog.setDefaultLookAndFeelDecorated(decorated);
	}

	/**
	 * Installs the look and feel of the given class and updates the open windows to it. The two
	 * flags are options this stand-in has no use for.
	 */
	public static void setLookAndFeel(String className, boolean option1, boolean option2) throws Exception {
		UIManager.setLookAndFeel(className);
		for (Window w : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(w);
		}
	}

	@Override
	public boolean getSupportsWindowDecorations() {
		return windowsDecorated;
	}
}
