package eye.vodel.term;

import eye.util.LabeledObject;

/**
 * A classification a stock can belong to, such as a sector or an industry, as held by a
 * classify term. The name is what the server gets and what is typed to edit it.
 */
public class ClassifyCode extends LabeledObject implements ValueFormatter.CodedValue {

	private String description;

	/**
	 * Name, label and description are set after construction.
	 */
	public ClassifyCode() {
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Object getServerValue() {
		// The server gets the name, never the label.
		return getName();
	}

	/** the text put in the editor when the code is edited */
	public String getTextToEdit() {
		return getName();
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
