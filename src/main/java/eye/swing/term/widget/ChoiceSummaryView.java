/*
 * Builds a transparent panel with a titled border whose rows are rebuilt from the vodel's value on
 * every value change. display sets the panel up once, and showChoices fills it; onVodelChange
 * refills it.
 */
package eye.swing.term.widget;

import eye.page.stock.ChoiceSummaryVodel;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.transfer.EyeData;
import eye.util.ObjectUtil;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.term.TermVodel;

import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Lists the choices made for the choice terms of a strategy: one line per term, its label and the
 * value chosen.
 */
public class ChoiceSummaryView extends AbstractView<ChoiceSummaryVodel> implements
		ValueChangeEvent.ValueChangeHandler {

	@Override
	public void display() {
		setLayout(new MigLayout("insets 2, gap 2"));
		Colors.makeTransparent(this);
		setBorder(new EyeTitledBorder(vodel.getLabel()));
		setToolTipText(vodel.getToolTip());
		showChoices();
	}

	@Override
	public void onVodelChange(ValueChangeEvent event) {
		// The labels were replaced after layout, so revalidate lays out the new rows and repaint
		// clears the old ones.
		showChoices();
		revalidate();
		repaint();
	}

	private void showChoices() {
		// Clears the panel first so that repeated calls replace the rows instead of adding to
		// them.
		removeAll();
		EyeData choices = vodel.getValue();
		// Null data and data with no entries both end in the single placeholder line.
		if (choices == null || !choices.getEntries().iterator().hasNext()) {
			JLabel none = new JLabel("No choices made");
			none.setFont(Styles.Fonts.decorative);
			none.setForeground(Colors.decorative);
			add(none);
			return;
		}
		for (Map.Entry<String, Object> choice : choices.getEntries()) {
			JLabel label = new JLabel(TermVodel.getLabel(choice.getKey()) + ":");
			label.setFont(Styles.Fonts.fieldLabel);
			label.setForeground(Colors.decorative);
			add(label);
			JLabel value = new JLabel(ObjectUtil.format(choice.getValue()));
			value.setFont(Styles.Fonts.input);
			value.setForeground(Colors.getValueColor(choice.getValue()));
			// Wrapping after the value ends the row, so each label and value pair takes one line.
			add(value, new CC().wrap());
		}
	}
}
