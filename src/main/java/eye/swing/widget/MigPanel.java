package eye.swing.widget;

import eye.swing.Colors;
import eye.swing.Styles;
import eye.util.StringUtil;
import eye.util.swing.EyeTitledBorder;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * EyePanel laid out by a MigLayout. The layout constraints stay reachable in lc, so callers can
 * still adjust them after construction.
 */
public class MigPanel extends EyePanel {

	public final LC lc;

	/** the constraints panels start from, without visual padding and with small insets */
	public static LC layoutLC() {
		// Each call returns a new LC, so panels never share one set of constraints or change each
		// other's.
		return new LC().noVisualPadding().insets("2");
	}

	public static MigLayout createLayout() {
		return new MigLayout(layoutLC());
	}

	public MigPanel() {
		this(layoutLC());
	}

	public MigPanel(LC lc) {
		super(new MigLayout(lc));
		this.lc = lc;
	}

	/** a panel under a section border with the given title */
	public MigPanel(String title) {
		this();
		setBorder(new EyeTitledBorder(title));
	}

	/** adds the component on a row of its own, spanning and filling the width */
	public void addLine(Component c) {
		// newline() starts a fresh row even when the previous add did not wrap, and wrap() makes
		// the next component start below.
		add(c, new CC().newline().spanX().growX().wrap());
	}

	/** adds a horizontal separator on a row of its own */
	public void addSep() {
		addLine(new JSeparator());
	}

	/** adds a row with a caption followed by a separator filling the rest of the width */
	@Override
	public JLabel addSep(String caption) {
		JLabel label = new JLabel(caption);
		label.setFont(Styles.Fonts.northLabel);
		label.setForeground(Colors.decorative);
		// split(2) shares the spanned cell with the separator added next, so the two adds must
		// stay in this order; gapTop sets the section off from the row above.
		add(label, new CC().newline().spanX().split(2).gapTop("8"));
		// growX lets the separator take whatever width the label leaves.
		add(new JSeparator(), new CC().growX().wrap());
		return label;
	}

	/**
	 * Adds a row with a label and a text field holding the text; the tool tip, when given, goes
	 * on both.
	 */
	public JTextField addTextField(String label, String text, String toolTip) {
		JLabel l = new JLabel(label);
		l.setFont(Styles.Fonts.fieldLabel);
		JTextField field = new JTextField(text);
		field.setFont(Styles.Fonts.input);
		l.setLabelFor(field);
		if (StringUtil.hasContent(toolTip)) {
			l.setToolTipText(toolTip);
			field.setToolTipText(toolTip);
		}
		// The label starts a new row; the field takes the rest of that row, and pushX gives it any
		// spare width.
		add(l, new CC().newline());
		add(field, new CC().spanX().growX().pushX().wrap());
		return field;
	}

	/** adds a vertical separator in the current row, as tall as the row */
	public void addVerticalSep() {
		// Without growY the separator keeps its own preferred height instead of the height of the
		// row.
		add(new JSeparator(SwingConstants.VERTICAL), new CC().growY());
	}

	/** docks the component along the top edge */
	public void north(Component c) {
		add(c, new CC().dockNorth());
	}
}
