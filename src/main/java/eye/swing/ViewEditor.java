package eye.swing;

import eye.vodel.Vodel;

import java.awt.LayoutManager;

import javax.swing.JComponent;

/**
 * The editor a display hands out (VodelDisplay.getEditor). A click that opens the editor sets
 * showContextMenu, so once the editor is in place the display's context menu pops up next to it.
 */
public abstract class ViewEditor<GVodel extends Vodel, GDisplay extends JComponent & VodelDisplay>
		extends AbstractViewEditor<GVodel, GDisplay> {

	/** set by a click on the display: show the context menu when the editor begins */
	public boolean showContextMenu;

	public ViewEditor(LayoutManager lm) {
		super(lm);
	}

	@Override
	public void setDisplay(GDisplay display) {
		super.setDisplay(display);
		// Cleared first, so one click pops the menu up once and a later setDisplay does not repeat
		// it.
		if (showContextMenu) {
			showContextMenu = false;
			new LazyAction(display) {
				@Override
				public void run() {
					showContextMenu();
				}
			};
		}
	}

	/** shows the context menu of the display being edited */
	public void showContextMenu() {
		if (display != null) {
			display.showContextMenu();
		}
	}
}
