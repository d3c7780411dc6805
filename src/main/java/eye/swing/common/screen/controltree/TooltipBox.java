package eye.swing.common.screen.controltree;

import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * The box beside a control tree that describes the node the mouse is over, as html.
 */
public class TooltipBox extends JScrollPane {

	private final JEditorPane pane;

	public TooltipBox() {
		// The html content type makes setText render markup.
		pane = new JEditorPane("text/html", "");
		pane.setEditable(false);
		pane.setFocusable(false);
		pane.setBackground(Color.white);
		setViewportView(pane);
		setBorder(null);
		// With no horizontal bar, long lines wrap to the box's width.
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
	}

	/**
	 * not a validate root, unlike other scroll panes: when the text's size changes, the panel
	 * around lays the box out again in that size
	 */
	@Override
	public boolean isValidateRoot() {
		return false;
	}

	/** shows the html from its top */
	public void setText(String html) {
		// A null text shows as an empty box.
		pane.setText(html == null ? "" : html);
		// Moving the caret to 0 scrolls back to the top after a long text.
		pane.setCaretPosition(0);
	}
}
