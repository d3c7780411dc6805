package eye.swing.widget;

import eye.swing.Colors;
import eye.swing.Styles;

import java.awt.Font;

import javax.swing.JLabel;

/** a read-only label in the decorative color, for captions and punctuation around inputs */
public class DecorativeLabel extends JLabel {

	public DecorativeLabel(String text) {
		this(text, Styles.Fonts.decorative);
	}

	public DecorativeLabel(Font font) {
		// A label with no text yet, in the given font.
		this(null, font);
	}

	public DecorativeLabel(String text, Font font) {
		super(text);
		setFont(font);
		setForeground(Colors.decorative);
		// Not focusable, so tabbing goes past it to the inputs it captions.
		setFocusable(false);
	}
}
