/*
 * Shows a page summary's name and description, plus optional east-side fields, in a MigPanel that
 * fills a BorderLayout. display first builds the components and their constraints in
 * createNameAndDescription, then places them with doLayoutSummary. The second step relies on the
 * fields the first one sets, so the order must hold when either is overridden.
 */
package eye.swing.strack;

import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.widget.MigPanel;
import eye.vodel.term.PageSummaryVodel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class PageSummaryView<V extends PageSummaryVodel>
	extends AbstractView<V> {
	protected FieldView description;
	protected FieldView name;
	protected MigPanel children;
	protected CC descCC;
	protected CC nameCC;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		add(createNameAndDescription());
		setBackground(null);
		doLayoutSummary();
	}

	protected MigPanel createNameAndDescription() {
		vodel.clearWidget();
		
		children = new MigPanel(new LC().gridGap("0", "0").fillX());
		children.setUI(Colors.editorUI.copy());
		children.setBorder(BorderFactory.createEmptyBorder(2, 6, 0, 6));

		// The name is built only when the label box can be rendered, and doLayoutSummary repeats
		// the same test so it never adds an unset name.
		if (!vodel.labelBox.isNeverRendered()) {	
			name = (FieldView) render(vodel.labelBox);
			name.setFont(Styles.Fonts.sectionLabel);
			JLabel display = ((JLabel) name.getDisplay());
			display.setFont(Styles.Fonts.sectionLabel);
			display.setHorizontalTextPosition(SwingConstants.LEFT);
			display.setHorizontalAlignment(SwingConstants.LEFT);
		}

		
		description = (FieldView) render(vodel.description);
		description.setFont(Styles.Fonts.input);
		description.setBorder(new EmptyBorder(0, 1, 1, 1));
		// The name sits in row 1 aligned to the bottom and the description in row 2 aligned to the
		// top; both span every column at 300 to 900 px wide.
		nameCC  = new CC().spanX().flowX().width("300:700:900").alignX("center").cell(0, 1).alignY("bottom").gapTop("1").growX(0f);
		descCC = new CC().spanX().flowX().width("300:700:900").alignX("center").cell(0, 2).alignY("top").gap("0");

		return children;
	}

	protected void doLayoutSummary() {

		if (!vodel.labelBox.isNeverRendered()) {
			children.add(name, nameCC);
		}
		children.add(description, descCC);
		// East fields are optional and, when present, dock to the right edge of the panel instead
		// of taking a grid cell.
		if (vodel.eastFields != null) {
			JComponent render = render(vodel.eastFields);
			children.add(render, new CC().dockEast());
		}

	}

}
