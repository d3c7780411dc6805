/*
 * Edits a date vodel as free text. The formatted value is shown fully selected, and on finish the
 * text is parsed back into a date only if it differs from that starting text.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.DateBoxVodel;

import java.util.Date;

import javax.swing.JTextField;

import org.jsoup.helper.StringUtil;

public class SimpleDateEditor extends FieldEditor<DateBoxVodel, JTextField> {

	String beginValue;

	public SimpleDateEditor() {
		super(new JTextField());
	}

	@Override
	protected void configureInput() {
		beginValue = vodel.formatValueForEdit();
		input.setText(beginValue);
		input.selectAll();
	}

	@Override
	protected void doFinish() {
		String newValue = input.getText();

		if (!ObjectUtil.equals(newValue, beginValue)) {
			// A bare year strictly between 1970 and 2020 becomes January 1st, so 1999 turns into
			// 1999/1/1; any other number goes to the parser unchanged.
			if (StringUtil.isNumeric(newValue)) {
				int year  = Integer.parseInt(newValue);
				if(year<2020 && year>1970) {
					newValue=year+"/1/1";
				}
			}
			Date newDate = DateUtil.parseUserDate(newValue);
			vodel.setValue(newDate, true);
		}
	}
}
