package eye.swing;

import eye.swing.widget.EyePanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Holds a display and, while it is being edited inline, the editor in its place.
 */
public class EditableWrapper extends EyePanel {

	/** paint and size wrappers plainly, without the decorations of subclasses */
	public static boolean IGNORE_PAINT;

	protected JComponent display;
	protected JComponent editor;

	public EditableWrapper() {
		super(new BorderLayout());
		setOpaque(false);
	}

	public void setDisplay(JComponent display) {
		if (this.display != null) {
			remove(this.display);
		}
		this.display = display;
		// While an editor is shown, the new display is only remembered; setEditor(null) puts it
		// back in the center.
		if (editor == null && display != null) {
			add(display, BorderLayout.CENTER);
		}
		refresh();
	}

	/** shows the editor instead of the display; null shows the display again */
	public void setEditor(JComponent editor) {
		if (this.editor != null) {
			remove(this.editor);
		}
		this.editor = editor;
		// The display is taken out rather than covered: BorderLayout keeps one center component,
		// but the old one would stay a child of this panel.
		if (editor != null) {
			if (display != null) {
				remove(display);
			}
			add(editor, BorderLayout.CENTER);
		} else if (display != null) {
			add(display, BorderLayout.CENTER);
		}
		refresh();
	}
}
