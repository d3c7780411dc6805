/*
 * Hides a component only when it is non-null and currently showing.
 */
package eye.util.swing;

import javax.swing.JComponent;

public class SwingUtil {

    public static void hide(JComponent tip) {
	if (tip != null && tip.isShowing()) {
	    tip.setVisible(false);
	}
    }

}
