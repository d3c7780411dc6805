package eye.vodel.common;

/**
 * A single line of text, edited in a text box.
 */
public class TextBoxVodel extends StringVodel {

	public TextBoxVodel() {
	}

	/**
	 * Only the name is set; the label stays unset.
	 */
	public TextBoxVodel(String name) {
		setName(name);
	}

}
