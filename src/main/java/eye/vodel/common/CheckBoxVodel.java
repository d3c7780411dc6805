package eye.vodel.common;

import eye.vodel.FieldVodel;

public class CheckBoxVodel extends FieldVodel<Boolean> {

	public CheckBoxVodel() {
	}

	public CheckBoxVodel(String name, String label) {
		setName(name);
		setLabel(label);
	}

	/**
	 * Default behavior of check box is to return false rather than null for
	 * vodel.getValue()
	 * 
	 */
	@Override
	public Boolean getValue() {
		Boolean value = super.getValue();
		// Null maps to false, so isTrue's null test never triggers.
		return value == null ? Boolean.FALSE : value;
	}

	/**
	 * Fast way to check if the value of this is true. 
	 */
	public boolean isTrue() {
		return (getValue() != null && getValue());
	}

	@Override
	public void populate(String value) {
		// Accepts "x" as well as "true" in any case; anything else, null included, becomes false
		// without firing an event.
		setValue("x".equals(value) || Boolean.valueOf(value),false);
	}

}
