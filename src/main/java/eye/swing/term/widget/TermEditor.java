package eye.swing.term.widget;

import eye.swing.EditableWrapper;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Edits a part of a term in place: while editing, the input takes the place of the button in its
 * wrapper. Key presses and releases on the input go to doKeyPressed and doKeyReleased.
 */
public abstract class TermEditor<GTerm extends TermVodel, GInput extends JComponent, GDisplay extends TermButton>
		extends ViewEditor<GTerm, GDisplay> {

	public GInput input;

	/** the wrapper of the button being edited */
	private EditableWrapper wrapper;

	public TermEditor() {
		super(new BorderLayout());
	}

	@Override
	public void requestFocus() {
		input.requestFocusInWindow();
	}

	/** the input the user types in; its keys are handled by this editor */
	public void setInput(GInput input) {
		if (this.input != null) {
			remove(this.input);
		}
		this.input = input;
		add(input, BorderLayout.CENTER);
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				doKeyPressed(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				doKeyReleased(e);
			}
		});
	}

	/** shows the input in place of the button */
	@Override
	protected void doBegin() {
		wrapper = (EditableWrapper) display.getParent();
		wrapper.setEditor(this);
		requestFocus();
		// the input only takes the focus once it is laid out
		new LazyAction() {
			@Override
			public void run() {
				if (wrapper != null) {
					requestFocus();
				}
			}
		};
	}

	/** shows the button again; the editor is no longer the focused one, so nothing commits it later */
	@Override
	protected void doCleanup() {
		if (wrapper != null) {
			EditableWrapper old = wrapper;
			wrapper = null;
			old.setEditor(null);
		}
		S.clearFocus();
	}

	/** a key after an error message takes the message away; Escape drops the edit */
	protected void doKeyPressed(KeyEvent e) {
		if (hideErrorOnNextKey) {
			hideErrorOnNextKey = false;
			if (S.docker != null) {
				S.docker.hideAlert();
			}
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			e.consume();
			cancel();
		}
	}

	/** called after a key is released on the input */
	protected void doKeyReleased(KeyEvent e) {
	}
}
