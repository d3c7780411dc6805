package eye.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A piece of user-interface work, run by act. It can be hung on a component as a mouse listener
 * (a click runs it) or as an action listener. Holders of a one-time action drop it after use when
 * removeAfterUse is set.
 */
public abstract class EyeAction extends MouseAdapter implements ActionListener {

	/**
	 * Read by holders such as EyeDialog.cleanup, which drop the action before running it.
	 */
	public boolean removeAfterUse;

	public abstract void act();

	@Override
	public void actionPerformed(ActionEvent e) {
		act();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		act();
	}
}
