/*
 * Titled border variants built on JideTitledBorder. The title-only constructor uses a Colors.label
 * line border, label color and block font. The font-taking overloads chain through it, so they
 * keep that line border while replacing font and color. The other overloads take the given border,
 * or the parent's own default.
 */
package eye.util.swing;

import com.jidesoft.swing.JideTitledBorder;

import eye.swing.Colors;
import eye.swing.Styles;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class EyeTitledBorder extends JideTitledBorder {

    public EyeTitledBorder(String title) {
	super(new LineBorder(Colors.label), title);
	setTitleColor(Colors.label);
	setTitleFont(Styles.Fonts.block);
    }

    public EyeTitledBorder(String title, Border border, Color color) {
	super(border, title);
	setTitleColor(color);
    }

    public EyeTitledBorder(String title, Border border, Font font, Color color) {
	this(title, border, color);
	setTitleFont(font);
    }

    public EyeTitledBorder(String title, Color color) {
	super(title);
	setTitleColor(color);
    }

    public EyeTitledBorder(String title, Font font) {
	this(title);
	setTitleFont(font);
    }

    public EyeTitledBorder(String title, Font font, Color color) {
	this(title, font);
	setTitleColor(color);
    }

}
