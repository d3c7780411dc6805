package eye.vodel.common;

/**
 * Several lines of text (or html), edited in a text area.
 */
public class TextAreaVodel extends StringVodel {

	/** when true, the mouse wheel over the area scrolls the panel holding it */
	public boolean delegateMouseScroll;

	/**
	 * Unlike TextBoxVodel, no constructor here sets a name.
	 */
	public TextAreaVodel() {
	}

}
