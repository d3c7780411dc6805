package eye.util;

/** A named object whose label is stored with it. */
public class LabeledObject extends NamedObject {

	/**
	 * Null until set, and toHandle then shows the name.
	 */
	private String label;

	public LabeledObject() {
	}

	public LabeledObject(String name) {
		super(name);
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
