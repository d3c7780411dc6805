package eye.swing.school;

import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.Vodel;
import eye.vodel.school.HomeReqsVodel;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * The performance a homework's backtest must reach: one field per requirement, one per line. An
 * empty requirement is not checked, which the instructions say to the professor setting them.
 */
public class HomeReqView extends AbstractView<HomeReqsVodel> {

	@Override
	public void display() {
		// With wrap after 1, each requirement sits on its own line.
		setLayout(new MigLayout(MigPanel.layoutLC().fillX().wrapAfter(1)));
		setOpaque(false);
		setBorder(new EyeTitledBorder(vodel.getLabel()));
		// The hint is shown only when the requirements can be edited.
		if (!vodel.isReadOnly()) {
			JLabel hint = new JLabel("<HTML><i>Leave a requirement empty to not grade on it");
			hint.setFont(Styles.Fonts.instructions);
			hint.setForeground(Colors.decorative);
			add(hint);
		}
		// The requirements are shown in the vodel's order.
		for (Vodel requirement : vodel) {
			add(renderChild(requirement), new CC().growX());
		}
	}

}
