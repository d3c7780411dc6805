/*
 * Lays out a test page as a grid of four columns inside a scroll pane: one swatch for each public
 * static Colors field holding a color or a color string, one sample panel for each panel look,
 * then one line of sample text for each public static font of Styles.Fonts. The fields are found
 * by reflection, so a new entry in either class shows up here without a change.
 */
package eye.swing;

import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.ExceptionUtil;
import eye.vodel.Vodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * The visuals test: shows the palette (every color of Colors, and its panel looks) and every
 * font of Styles.Fonts, so their look at the current scale can be checked at a glance.
 */
public class VisualsView extends AbstractView<Vodel> {

	@Override
	public void display() {
		setLayout(new BorderLayout());
		MigPanel all = new MigPanel(new LC().wrapAfter(4).fillX());
		try {
			all.addSep("Colors");
			for (Field f : Colors.class.getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				// The field is static, so it is read without an instance; a String value is taken
				// as a color code and shown as a swatch like a Color.
				Object value = f.get(null);
				if (value instanceof String) {
					value = Color.decode((String) value);
				}
				if (value instanceof Color) {
					all.add(createSwatch(f.getName(), (Color) value), new CC().growX());
				} else if (value instanceof GradientPanelUI) {
					EyePanel panel = new EyePanel(new JLabel(f.getName()));
					// The copy gives this sample its own gradient, since a shared UI stretches its
					// gradient over the height of whichever panel it painted last.
					panel.setUI(((GradientPanelUI) value).copy());
					panel.setPreferredSize(new ScaledDim(160, 40));
					all.add(panel, new CC().growX());
				}
			}
			all.addSep("Fonts");
			for (Field f : Styles.Fonts.class.getFields()) {
				Object value = f.get(null);
				if (Modifier.isStatic(f.getModifiers()) && value instanceof Font) {
					JLabel sample = new JLabel(f.getName() + " " + ((Font) value).getSize());
					sample.setFont((Font) value);
					all.addLine(sample);
				}
			}
		} catch (IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		}
		add(new JScrollPane(all), BorderLayout.CENTER);
	}

	private JLabel createSwatch(String name, Color color) {
		JLabel swatch = new JLabel(name + " " + Colors.getHTML(color), JLabel.CENTER);
		swatch.setOpaque(true);
		swatch.setBackground(color);
		// The label is dark when the channels sum below 384: for example, (100,100,100) sums to
		// 300 and gets white text, while (200,200,200) sums to 600 and gets offblack. A fully
		// transparent color always gets offblack.
		boolean dark = color.getRed() + color.getGreen() + color.getBlue() < 3 * 128;
		swatch.setForeground(dark && color.getAlpha() > 0 ? Color.white : Colors.offblack);
		swatch.setBorder(BorderFactory.createLineBorder(Colors.decorative));
		swatch.setPreferredSize(new Dimension(Sizes.scale(160), Sizes.scale(40)));
		return swatch;
	}
}
