package eye.util.swing;

import eye.swing.Styles;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/** a label whose setters return the label, so it can be built in one expression */
public class EyeLabel extends JLabel {

    public EyeLabel() {
        // Keeps the look-and-feel's default font.
        super();
    }

    public EyeLabel(String text) {
        // Labels given text default to the input font from Styles.
        this(text, Styles.Fonts.input);
    }

    public EyeLabel(String text, Font font) {
        super(text);
        setFont(font);
    }

    public EyeLabel color(Color foreground) {
        setForeground(foreground);
        return this;
    }

    public EyeLabel text(String text) {
        setText(text);
        return this;
    }
}
