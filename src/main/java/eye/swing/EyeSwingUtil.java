/*
 * Small static Swing helpers: wrapping a component in a transparent scroll pane, and finding the
 * window that should own new popups.
 */
package eye.swing;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

public class EyeSwingUtil {

	public static JScrollPane wrapWithScrollPane(JComponent comp) {
		
			JScrollPane pane = new JScrollPane(comp);
			
	   Colors.makeTransparentScrollPane(pane);
	   
	   return pane;
		
		
	}

	/**
	 * Returns the first active JDialog, falling back to the main frame when none is active.
	 */
	public static Component getActiveWindow() {
		Window result = S.frame;
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isActive()) {
				result = window;
				break;
			}
		}
		return result;
	}

}
