package eye.swing;

import eye.vodel.Vodel;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * A component that shows the value of a vodel and opens an editor for it when clicked or when
 * Enter is pressed. Implementations are JComponents.
 */
public interface VodelDisplay {

	/** the menu of the actions on the vodel, or null when there is none */
	JPopupMenu createContextMenu();

	/** the display now showing the same vodel, when this one is no longer on screen */
	VodelDisplay getCurrent();

	/** the editor that changes the vodel of this display */
	ViewEditor getEditor();

	Vodel getVodel();

	List<ViewAction> getVodelActions();

	/** moves the focus to the neighbouring display the arrow or tab key points to */
	void goToNext(KeyEvent e);

	void setForeground(Color color);

	void setText(String text);

	/**
	 * ViewEditor calls this once the editor is in place, after a click that opened it.
	 */
	void showContextMenu();

	/** opens the editor; false when the vodel cannot be edited */
	boolean showEditor();
}
