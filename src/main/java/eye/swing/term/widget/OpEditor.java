package eye.swing.term.widget;

import eye.util.swing.KeyStrokeUtil;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * Changes the operator of a term: the user types an operator's name, with the operators of the
 * term's type suggested. Finishing puts the operator in place when the term fits it and wraps the
 * term in it otherwise; shift Enter (callInsert) always wraps.
 */
public class OpEditor extends BoxEditor<TermVodel> {

	/** wraps the term in the operator typed */
	public void callInsert() {
		Operator op = findOp(getText().trim());
		TermView view = (TermView) vodel.getWidget();
		cleanup();
		view.callInsertOp(op, true);
	}

	@Override
	public void doKeyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isShiftDown() && !KeyStrokeUtil.isControlDown(e)) {
			e.consume();
			if (isDirty()) {
				callInsert();
			}
			return;
		}
		super.doKeyPressed(e);
	}

	/** only operators are suggested */
	@Override
	protected ArrayList createSuggestions(String word) {
		ArrayList ops = new ArrayList();
		for (Object suggestion : super.createSuggestions(word)) {
			if (suggestion instanceof Operator) {
				ops.add(suggestion);
			}
		}
		return ops;
	}

	@Override
	protected void doFinish() {
		String text = getText().trim();
		if (text.isEmpty() || text.equals(originalText)) {
			return;
		}
		Operator op = findOp(text);
		if (op == vodel.op) {
			return;
		}
		((TermView) vodel.getWidget()).callInsertOp(op, false);
	}

	@Override
	protected String getEditText() {
		return vodel.op.getLabel();
	}

	/** the operator named by the text, else the first operator suggested for it */
	private Operator findOp(String text) {
		Operator op = OpService.get().allOperators.getAnyMatch(text);
		if (op == null || !op.isUserOp()) {
			op = null;
			for (Object suggestion : createSuggestions(text)) {
				op = (Operator) suggestion;
				break;
			}
		}
		if (op == null) {
			throw new UserParseException("There is no operator called '" + text + "'");
		}
		return op;
	}
}
