package eye.swing.widget;

import eye.swing.Colors;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.util.swing.EyeTitledBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.plaf.PanelUI;

/**
 * The panel every screen is built from. The constructors taking a component wrap it in the center
 * of a BorderLayout unless a layout is given.
 */
public class EyePanel extends JPanel {

	public EyePanel() {
		super();
	}

	public EyePanel(LayoutManager layout) {
		super(layout);
	}

	/** a panel with the given layout, titled with a section border */
	public EyePanel(LayoutManager layout, String title) {
		super(layout);
		setBorder(new EyeTitledBorder(title));
	}

	/**
	 * The children are added in order, with no constraints.
	 */
	public EyePanel(LayoutManager layout, Component... children) {
		super(layout);
		for (Component c : children) {
			add(c);
		}
	}

	/** wraps the component, which fills the panel */
	public EyePanel(Component content) {
		// Added with no constraint, the content goes to the center of the BorderLayout and fills
		// the panel.
		this(content, new BorderLayout());
	}

	public EyePanel(Component content, LayoutManager layout) {
		super(layout);
		// Added with no constraint; a layout that needs constraints places it by its own default.
		add(content);
	}

	/** wraps the component under a section border with the given title */
	public EyePanel(Component content, String title) {
		// Built on the BorderLayout wrapper, so the content still fills the panel inside the
		// border.
		this(content);
		setBorder(new EyeTitledBorder(title));
	}

	/** wraps the component on an opaque background of the given color */
	public EyePanel(Component content, Color background) {
		this(content);
		setBackground(background);
	}

	/** adds a separator with a caption, to start a group of fields */
	public JLabel addSep(String caption) {
		// The label goes below the separator, with 8 pixels above it and 2 below.
		JLabel label = new JLabel(caption);
		label.setFont(Styles.Fonts.northLabel);
		label.setForeground(Colors.decorative);
		label.setBorder(Styles.createEmptyBorder(8, 0, 2, 0));
		add(new JSeparator());
		add(label);
		return label;
	}

	/** lays out and repaints after the children changed */
	public void refresh() {
		// Revalidate lays out the changed children, and repaint draws them, since revalidate alone
		// may not repaint what was removed.
		revalidate();
		repaint();
	}

	/** shows the message to the user */
	public void report(String message) {
		SwingRenderingService.get().report(message);
	}

	/** sets the ui and returns this panel, for chaining */
	public EyePanel ui(PanelUI ui) {
		// Returns this panel, so a UI can be set where the panel is built.
		setUI(ui);
		return this;
	}
}
