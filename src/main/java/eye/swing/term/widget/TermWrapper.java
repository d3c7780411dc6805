package eye.swing.term.widget;

/**
 * Wraps a value or operator button of a term, the items keyboard navigation moves between.
 */
public class TermWrapper extends ItemWrapper<TermButton> {

	public TermWrapper(TermButton button) {
		super(button);
	}
}
