package eye.util.charactoristic;

/** A widget that can take the keyboard focus. */
public interface Focusable {

	/**
	 * Asks for the keyboard focus for this widget.
	 */
	void requestFocus();
}
