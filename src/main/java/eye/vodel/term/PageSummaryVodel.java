package eye.vodel.term;

import eye.vodel.Vodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TextBoxVodel;

/**
 * The head of a record's page: its name, shown through formatLabel, and its description, kept in
 * the record under "label" and "description". Subclasses add their own fields below them, and
 * may put fields to the right of them in eastFields.
 */
public abstract class PageSummaryVodel extends Vodel {

	public TextBoxVodel labelBox;

	public TextAreaVodel description;

	/** fields shown to the right of the name and description, or null */
	public Vodel eastFields;

	/** the title also stands in the name box until a name is given */
	public PageSummaryVodel(String title) {
		setLabel(title);
		labelBox = add(new TextBoxVodel("label") {
			@Override
			public String formatValue() {
				// An unset name never reaches formatLabel, so subclasses do not get null.
				if (getValue() == null) {
					return super.formatValue();
				}
				return formatLabel(getValue());
			}

			@Override
			public String formatValueForEdit() {
				// Editing starts empty rather than with the title standing in.
				return getValue() == null ? "" : getValue();
			}
		});
		// The title is shown until a name is given.
		labelBox.setDefaultContent(title);
		description = add(new TextAreaVodel());
		// The name matches the record's "description" key.
		description.setName("description");
	}

	/** how the record's name is shown; by default as it is */
	protected String formatLabel(String label) {
		return label;
	}
}
