package eye.swing;

import eye.vodel.FieldVodel;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Edits the value of a field in place: while editing, the input takes the place of the field's
 * display (FieldView.setEditor). Subclasses fill the input from the vodel in configureInput and
 * store it back in doFinish. Enter finishes, Escape cancels.
 */
public abstract class FieldEditor<GVodel extends FieldVodel, GInput extends JComponent> extends
		ViewEditor<GVodel, JLabelDisplay> {

	protected final GInput input;
	/** the view of the field being edited, the one that held the display when editing began */
	private FieldView view;

	public FieldEditor(GInput input) {
		super(new BorderLayout());
		this.input = input;
		input.setFont(Styles.Fonts.input);
		add(input, BorderLayout.CENTER);
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The first key pressed after an error hides the docker's alert, when there is a
				// docker.
				if (hideErrorOnNextKey) {
					hideErrorOnNextKey = false;
					if (S.docker != null) {
						S.docker.hideAlert();
					}
				}
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					// Consumed so Enter and Escape are handled only here.
					e.consume();
					finish();
					break;
				case KeyEvent.VK_ESCAPE:
					e.consume();
					cancel();
					break;
				default:
				}
			}
		});
	}

	@Override
	public void requestFocus() {
		input.requestFocusInWindow();
	}

	/** fills the input from the vodel as editing begins */
	protected abstract void configureInput();

	@Override
	protected void doBegin() {
		// The FieldView is looked up from the display before setEditor takes the display out of
		// it.
		view = (FieldView) SwingUtilities.getAncestorOfClass(FieldView.class, display);
		view.setEditor(this);
		configureInput();
		requestFocus();
	}

	@Override
	protected void doCleanup() {
		// view is null when editing never began or cleanup already ran, so a second cleanup does
		// nothing.
		if (view != null) {
			view.setEditor(null);
			view = null;
		}
	}
}
